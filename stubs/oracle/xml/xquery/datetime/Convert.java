// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.datetime;

import java.util.Calendar;

public final class Convert {
  public static DateTimeValue toDateTime(Calendar c) {
    return null;
  }

  public static Calendar toCalendar(DateTimeValue v) {
    return null;
  }
}
