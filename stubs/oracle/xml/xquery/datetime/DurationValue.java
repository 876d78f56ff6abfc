// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.datetime;

import java.math.BigDecimal;
import java.math.BigInteger;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;

/** An xs:duration: a number of months and a number of seconds, of the same sign. */
public class DurationValue implements Comparable<DurationValue> {
  private static final BigDecimal DAY = BigDecimal.valueOf(86400);
  private static final BigDecimal HOUR = BigDecimal.valueOf(3600);
  private static final BigDecimal MINUTE = BigDecimal.valueOf(60);

  private final int months;
  private final BigDecimal seconds;

  public DurationValue(int months, BigDecimal seconds) {
    this.months = months;
    this.seconds = seconds;
  }

  /** Parses the lexical form of an xs:duration (IllegalArgumentException if it is not one). */
  public static DurationValue parse(String lexical) {
    Duration d = DateTimeValue.FACTORY.newDuration(lexical.trim());
    int months = field(d, DatatypeConstants.YEARS).intValue() * 12 + field(d, DatatypeConstants.MONTHS).intValue();
    BigDecimal seconds = field(d, DatatypeConstants.DAYS).multiply(DAY)
        .add(field(d, DatatypeConstants.HOURS).multiply(HOUR))
        .add(field(d, DatatypeConstants.MINUTES).multiply(MINUTE))
        .add(field(d, DatatypeConstants.SECONDS));
    return d.getSign() < 0 ? new DurationValue(-months, seconds.negate()) : new DurationValue(months, seconds);
  }

  private static BigDecimal field(Duration d, DatatypeConstants.Field f) {
    Number n = d.getField(f);
    return n == null ? BigDecimal.ZERO : n instanceof BigInteger ? new BigDecimal((BigInteger) n) : (BigDecimal) n;
  }

  /** The year-month part, as its xs:yearMonthDuration lexical form. */
  public Object getYearMonth() {
    return formatYearMonth(months);
  }

  /** The day-time part. */
  public Object getDayTime() {
    return new DayTimeDuration(seconds);
  }

  /**
   * Orders by months first, then by seconds, so P1M sorts above P40D; XQuery itself defines no
   * order on plain xs:duration values, only equality, which here holds when both the month count
   * and the second count match.
   */
  public int compareTo(DurationValue o) {
    int c = Integer.compare(months, o.months);
    return c != 0 ? c : seconds.compareTo(o.seconds);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DurationValue && compareTo((DurationValue) o) == 0;
  }

  @Override
  public int hashCode() {
    return months * 31 + seconds.stripTrailingZeros().hashCode();
  }

  /** The canonical xs:duration form. */
  @Override
  public String toString() {
    if (months == 0) {
      return formatDayTime(seconds);
    }
    if (seconds.signum() == 0) {
      return formatYearMonth(months);
    }
    String ym = formatYearMonth(months);
    String dt = formatDayTime(seconds);
    return ym + dt.substring(dt.indexOf('P') + 1);
  }

  static String formatYearMonth(int months) {
    StringBuilder sb = new StringBuilder(months < 0 ? "-P" : "P");
    int m = Math.abs(months);
    if (m >= 12) {
      sb.append(m / 12).append('Y');
    }
    if (m % 12 != 0 || m == 0) {
      sb.append(m % 12).append('M');
    }
    return sb.toString();
  }

  static String formatDayTime(BigDecimal seconds) {
    StringBuilder sb = new StringBuilder(seconds.signum() < 0 ? "-P" : "P");
    BigDecimal s = seconds.abs();
    BigDecimal[] d = s.divideAndRemainder(DAY);
    BigDecimal[] h = d[1].divideAndRemainder(HOUR);
    BigDecimal[] m = h[1].divideAndRemainder(MINUTE);
    if (d[0].signum() != 0) {
      sb.append(d[0].toBigInteger()).append('D');
    }
    if (h[0].signum() != 0 || m[0].signum() != 0 || m[1].signum() != 0 || s.signum() == 0) {
      sb.append('T');
      if (h[0].signum() != 0) {
        sb.append(h[0].toBigInteger()).append('H');
      }
      if (m[0].signum() != 0) {
        sb.append(m[0].toBigInteger()).append('M');
      }
      if (m[1].signum() != 0 || s.signum() == 0) {
        sb.append(m[1].signum() == 0 ? "0" : m[1].stripTrailingZeros().toPlainString()).append('S');
      }
    }
    return sb.toString();
  }
}
