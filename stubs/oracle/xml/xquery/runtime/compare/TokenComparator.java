// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.compare;

import java.math.BigDecimal;
import oracle.xml.xquery.datetime.DayTimeDuration;
import oracle.xml.xquery.runtime.collation.CodepointCollator;
import oracle.xml.xquery.runtime.strings.StringValue;
import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.BooleanToken;
import oracle.xml.xquery.tokens.DateTimeToken;
import oracle.xml.xquery.tokens.DecimalToken;
import oracle.xml.xquery.tokens.DoubleToken;
import oracle.xml.xquery.tokens.DurationToken;
import oracle.xml.xquery.tokens.FloatToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;

/**
 * Orders atomic values as order by does: strings (and untyped and URI values) by the collation,
 * numbers by value, booleans false first, date/times by instant (in the implicit time zone),
 * durations by length; null (an empty key) first; values of unrelated types by their type, then
 * their lexical form.
 */
public class TokenComparator {
  private final CodepointCollator collator;
  private final DayTimeDuration timeZone;

  public TokenComparator(Context ctx, Context staticCtx, CodepointCollator collator) {
    this.collator = collator != null ? collator : CodepointCollator.INSTANCE;
    Context c = ctx != null ? ctx : staticCtx;
    this.timeZone = c != null ? c.getTimeZone() : null;
  }

  public int compare(AtomicToken a, AtomicToken b) {
    if (a == null || b == null) {
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    int ca = category(a.getKind());
    int cb = category(b.getKind());
    if (ca != cb) {
      return ca < cb ? -1 : 1;
    }
    switch (ca) {
      case 0:
        return collator.compare(StringValue.of(a), StringValue.of(b));
      case 1:
        return compareNumbers(a, b);
      case 2:
        return Boolean.compare(((BooleanToken) a).getBooleanValue(), ((BooleanToken) b).getBooleanValue());
      case 3:
        return ((DateTimeToken) a).getDateTimeValue().getInstant(timeZone)
            .compareTo(((DateTimeToken) b).getDateTimeValue().getInstant(timeZone));
      case 4:
        return ((DurationToken) a).getDurationValue().compareTo(((DurationToken) b).getDurationValue());
      default:
        int c = Short.compare(a.getKind(), b.getKind());
        return c != 0 ? c : collator.compare(a.serialize(), b.serialize());
    }
  }

  /** 0 string-like, 1 numeric, 2 boolean, 3 date/time, 4 duration, 5 others. */
  static int category(short kind) {
    switch (kind) {
      case Token.Kind.STRING:
      case Token.Kind.UNTYPED_ATOMIC:
      case Token.Kind.ANY_URI:
        return 0;
      case Token.Kind.INTEGER:
      case Token.Kind.DECIMAL:
      case Token.Kind.DOUBLE:
      case Token.Kind.FLOAT:
        return 1;
      case Token.Kind.BOOLEAN:
        return 2;
      case Token.Kind.DATE_TIME:
        return 3;
      case Token.Kind.DURATION:
      case Token.Kind.YEAR_MONTH_DURATION:
      case Token.Kind.DAY_TIME_DURATION:
        return 4;
      default:
        return 5;
    }
  }

  private static int compareNumbers(AtomicToken a, AtomicToken b) {
    if (isFloating(a) || isFloating(b)) {
      return Double.compare(doubleValue(a), doubleValue(b));
    }
    return ((DecimalToken) a).getDecimalValue().compareTo(((DecimalToken) b).getDecimalValue());
  }

  static boolean isFloating(AtomicToken t) {
    return t.getKind() == Token.Kind.DOUBLE || t.getKind() == Token.Kind.FLOAT;
  }

  /** The value of a numeric token as a double. */
  public static double doubleValue(AtomicToken t) {
    switch (t.getKind()) {
      case Token.Kind.DOUBLE:
        return ((DoubleToken) t).getDoubleValue();
      case Token.Kind.FLOAT:
        return ((FloatToken) t).getFloatValue();
      default:
        BigDecimal d = ((DecimalToken) t).getDecimalValue();
        return d.doubleValue();
    }
  }
}
