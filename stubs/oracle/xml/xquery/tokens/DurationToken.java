// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.tokens;

import oracle.xml.xquery.datetime.DurationValue;

/** An xs:duration, xs:yearMonthDuration or xs:dayTimeDuration. */
public interface DurationToken extends AtomicToken {
  DurationValue getDurationValue();
}
