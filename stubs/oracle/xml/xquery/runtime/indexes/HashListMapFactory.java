// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.indexes;

import oracle.xml.xquery.datetime.DayTimeDuration;
import oracle.xml.xquery.exceptions.XQueryDynamicException;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.runtime.compare.TokenComparator;
import oracle.xml.xquery.runtime.strings.StringValue;
import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.BooleanToken;
import oracle.xml.xquery.tokens.DateTimeToken;
import oracle.xml.xquery.tokens.DurationToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.tokens.TokenFactory;

/** Hash index keys: equal atomic values (as TokenComparator compares them) give equal keys. */
public class HashListMapFactory {
  public static final HashListMapFactory instance = new HashListMapFactory();

  /**
   * The hash key of an atomic token: its string for string-like values, its double value for
   * numbers, its instant (in the time zone tz when it has none) for date/times.
   */
  public static Object keyTokenOf(Token t, DayTimeDuration tz, TokenFactory tf, boolean b) throws XQueryException {
    if (!Token.Kind.isSimple(t)) {
      throw XQueryDynamicException.TYPE_MISMATCH.create(Token.Kind.toString(t.getKind()));
    }
    AtomicToken a = (AtomicToken) t;
    switch (t.getKind()) {
      case Token.Kind.STRING:
      case Token.Kind.UNTYPED_ATOMIC:
      case Token.Kind.ANY_URI:
        return StringValue.of(a);
      case Token.Kind.INTEGER:
      case Token.Kind.DECIMAL:
      case Token.Kind.DOUBLE:
      case Token.Kind.FLOAT:
        double d = TokenComparator.doubleValue(a);
        return d == 0 ? 0.0 : d;
      case Token.Kind.BOOLEAN:
        return ((BooleanToken) a).getBooleanValue();
      case Token.Kind.DATE_TIME:
        return ((DateTimeToken) a).getDateTimeValue().getInstant(tz).stripTrailingZeros();
      case Token.Kind.DURATION:
      case Token.Kind.YEAR_MONTH_DURATION:
      case Token.Kind.DAY_TIME_DURATION:
        return ((DurationToken) a).getDurationValue();
      default:
        return t.getKind() + ":" + a.serialize();
    }
  }
}
