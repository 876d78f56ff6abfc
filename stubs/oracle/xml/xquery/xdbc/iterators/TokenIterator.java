// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.xdbc.iterators;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.tokens.Token;

public interface TokenIterator {
  void open() throws XQueryException;

  boolean isOpen();

  Token next() throws XQueryException;

  boolean hasNext() throws XQueryException;

  Token peekNext() throws XQueryException;

  void skipToNextNode() throws XQueryException;

  void skipItems(long maxItemCount) throws XQueryException;

  void close() throws XQueryException;

  TokenIterator clone(CloningContext cc) throws CloneNotSupportedException;
}
