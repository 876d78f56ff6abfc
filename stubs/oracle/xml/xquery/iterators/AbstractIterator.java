// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.iterators;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/** Base of the runtime iterators: contexts, token factory and source location. */
public abstract class AbstractIterator implements TokenCreatingIterator {
  protected Context m_context;
  protected Context m_staticContext;
  protected TokenFactory m_tokenFactory;
  protected XQuerySourceLocation m_sourceLoc;

  protected AbstractIterator() {
  }

  protected AbstractIterator(Context context, Context staticContext) {
    m_context = context;
    m_staticContext = staticContext;
    Context c = context != null ? context : staticContext;
    m_tokenFactory = c != null ? c.getTokenFactory() : BasicTokenFactory.INSTANCE;
  }

  public void setTokenFactory(TokenFactory factory) {
    m_tokenFactory = factory;
  }

  public TokenFactory getTokenFactory() {
    return m_tokenFactory;
  }

  public void setSourceLocation(XQuerySourceLocation loc) {
    m_sourceLoc = loc;
  }

  public abstract void open() throws XQueryException;

  public abstract boolean isOpen();

  public abstract Token next() throws XQueryException;

  public abstract boolean hasNext() throws XQueryException;

  public abstract Token peekNext() throws XQueryException;

  public abstract void skipToNextNode() throws XQueryException;

  public abstract void skipItems(long maxItemCount) throws XQueryException;

  public abstract void close() throws XQueryException;

  public abstract TokenIterator clone(CloningContext cc) throws CloneNotSupportedException;
}
