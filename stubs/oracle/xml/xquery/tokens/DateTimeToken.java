// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.tokens;

import oracle.xml.xquery.datetime.DateTimeValue;

/** An xs:dateTime. */
public interface DateTimeToken extends AtomicToken {
  DateTimeValue getDateTimeValue();
}
