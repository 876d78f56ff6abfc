// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.strings;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

public class StringValue {
  public static class Attribute {
    public static String getStringValue(TokenIterator it) throws XQueryException {
      return null;
    }
  }
}
