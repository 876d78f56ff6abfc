// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.datetime;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** Conversions between xs:dateTime values and Java calendars. */
public final class Convert {
  public static DateTimeValue toDateTime(Calendar c) {
    GregorianCalendar g;
    if (c instanceof GregorianCalendar) {
      g = (GregorianCalendar) c;
    } else {
      g = new GregorianCalendar(c.getTimeZone());
      g.setTimeInMillis(c.getTimeInMillis());
    }
    return new DateTimeValue(DateTimeValue.FACTORY.newXMLGregorianCalendar(g));
  }

  public static Calendar toCalendar(DateTimeValue v) {
    return v.getCalendar().toGregorianCalendar();
  }
}
