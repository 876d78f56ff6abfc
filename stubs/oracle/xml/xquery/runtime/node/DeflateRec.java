// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.node;

import oracle.xml.xquery.xdbc.iterators.TokenIterator;

public class DeflateRec {
  public static TokenIterator wrap(TokenIterator it) {
    return null;
  }
}
