// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.xdbc.iterators;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.tokens.Token;

public class ItemIterator implements TokenIterator {
  public ItemIterator() {
  }

  public void bind(TokenIterator source) {
  }

  public void exhaust() throws XQueryException {
  }

  public void open() throws XQueryException {
  }

  public Token next() throws XQueryException {
    return null;
  }

  public boolean hasNext() throws XQueryException {
    return false;
  }

  public Token peekNext() throws XQueryException {
    return null;
  }

  public void close() throws XQueryException {
  }

  public boolean isOpen() {
    return false;
  }

  public void skipToNextNode() throws XQueryException {
  }

  public void skipItems(long maxItemCount) throws XQueryException {
  }

  public TokenIterator clone(CloningContext cc) throws CloneNotSupportedException {
    return null;
  }
}
