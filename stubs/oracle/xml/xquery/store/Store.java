// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.store;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

public interface Store {
  TokenIterator getStoredSequence(TokenIterator source, Object options) throws XQueryException;
}
