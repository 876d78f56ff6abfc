// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.datetime;

import java.math.BigDecimal;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/** An xs:dateTime value, optionally with a time zone. */
public class DateTimeValue implements Comparable<DateTimeValue> {
  static final DatatypeFactory FACTORY;

  static {
    try {
      FACTORY = DatatypeFactory.newInstance();
    } catch (DatatypeConfigurationException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private final XMLGregorianCalendar cal;

  public DateTimeValue(XMLGregorianCalendar cal) {
    this.cal = cal;
  }

  /** Parses the lexical form of an xs:dateTime; IllegalArgumentException if it is not one. */
  public static DateTimeValue parse(String lexical) {
    XMLGregorianCalendar c = FACTORY.newXMLGregorianCalendar(lexical.trim());
    if (c.getXMLSchemaType() != DatatypeConstants.DATETIME) {
      throw new IllegalArgumentException(lexical);
    }
    return new DateTimeValue(c);
  }

  public XMLGregorianCalendar getCalendar() {
    return (XMLGregorianCalendar) cal.clone();
  }

  /**
   * Milliseconds since 1970-01-01T00:00:00Z; a value without a time zone is taken in the
   * implicit one (tz, or UTC when null).
   */
  public BigDecimal getInstant(DayTimeDuration tz) {
    XMLGregorianCalendar c = getCalendar();
    if (c.getTimezone() == DatatypeConstants.FIELD_UNDEFINED) {
      c.setTimezone(tz == null ? 0 : tz.getDecimalValue().intValue() / 60);
    }
    BigDecimal fraction = c.getFractionalSecond();
    c.setFractionalSecond(null);
    BigDecimal millis = BigDecimal.valueOf(c.toGregorianCalendar().getTimeInMillis());
    return fraction == null ? millis : millis.add(fraction.movePointRight(3));
  }

  public int compareTo(DateTimeValue other) {
    return getInstant(null).compareTo(other.getInstant(null));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DateTimeValue && compareTo((DateTimeValue) o) == 0;
  }

  @Override
  public int hashCode() {
    return getInstant(null).stripTrailingZeros().hashCode();
  }

  /** The lexical form. */
  @Override
  public String toString() {
    return cal.toXMLFormat();
  }
}
