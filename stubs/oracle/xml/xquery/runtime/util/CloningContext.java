// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.util;

import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/** Clones a tree of iterators for another dynamic context. */
public class CloningContext {
  private final Context context;

  public CloningContext(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }

  public TokenIterator getCloneFor(TokenIterator iter) throws CloneNotSupportedException {
    return null;
  }

  public TokenIterator[] getCloneFor(TokenIterator[] iters) throws CloneNotSupportedException {
    return null;
  }

  public TokenFactory getCloneFor(TokenFactory factory) {
    return null;
  }
}
