// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.tokens;

import oracle.xml.xquery.exceptions.XQueryException;

public interface IntegerToken extends DecimalToken {
  java.math.BigInteger getIntegerValue();

  long longValueExact() throws XQueryException;

  long longValue();

  boolean isLong();
}
