// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.core;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

public class RTVariableBinder {
  public TokenIterator getInput() {
    return null;
  }

  public void open() throws XQueryException {
  }

  public boolean nextBinding() throws XQueryException {
    return false;
  }

  public void close() throws XQueryException {
  }

  public RTVariableBinder clone(CloningContext cc) throws CloneNotSupportedException {
    return null;
  }
}
