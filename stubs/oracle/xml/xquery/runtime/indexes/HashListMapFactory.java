// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.indexes;

import oracle.xml.xquery.datetime.DayTimeDuration;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.tokens.TokenFactory;

public class HashListMapFactory {
  public static final HashListMapFactory instance = new HashListMapFactory();

  public static Object keyTokenOf(Token t, DayTimeDuration tz, TokenFactory tf, boolean b) throws XQueryException {
    return null;
  }
}
