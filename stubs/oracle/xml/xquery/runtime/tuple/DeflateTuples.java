// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.tuple;

import oracle.xml.xquery.xdbc.iterators.TokenIterator;

public class DeflateTuples {
  public static TokenIterator wrap(TokenIterator it) {
    return null;
  }
}
