// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.iterators;

import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.xdbc.Context;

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
}
