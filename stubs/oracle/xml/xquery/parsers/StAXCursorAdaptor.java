// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.parsers;

import oracle.xml.xquery.xdbc.iterators.TokenIterator;

public abstract class StAXCursorAdaptor implements TokenIterator {
  public void setMultipart(boolean b) {
  }
}
