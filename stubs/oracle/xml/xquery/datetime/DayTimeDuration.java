// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.datetime;

import java.math.BigDecimal;

/** An xs:dayTimeDuration, held as a number of seconds. */
public class DayTimeDuration {
  private final BigDecimal seconds;

  public DayTimeDuration(BigDecimal seconds) {
    this.seconds = seconds;
  }

  public BigDecimal getDecimalValue() {
    return seconds;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DayTimeDuration && seconds.compareTo(((DayTimeDuration) o).seconds) == 0;
  }

  @Override
  public int hashCode() {
    return seconds.stripTrailingZeros().hashCode();
  }

  /** The canonical lexical form, e.g. P1DT2H. */
  @Override
  public String toString() {
    return DurationValue.formatDayTime(seconds);
  }
}
