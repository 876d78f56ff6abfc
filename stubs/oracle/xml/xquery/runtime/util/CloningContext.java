// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.util;

import java.util.IdentityHashMap;
import java.util.Map;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/**
 * Clones a tree of iterators for another dynamic context. Each object is cloned once, so parts
 * shared in the original (a variable binder and its references) are shared in the clone.
 */
public class CloningContext {
  private final Context context;
  private final Map<Object, Object> clones = new IdentityHashMap<>();

  public CloningContext(Context context) {
    this.context = context;
  }

  /** The dynamic context of the clones. */
  public Context getContext() {
    return context;
  }

  public TokenIterator getCloneFor(TokenIterator iter) throws CloneNotSupportedException {
    if (iter == null) {
      return null;
    }
    TokenIterator clone = getRegisteredClone(iter);
    if (clone == null) {
      clone = iter.clone(this);
      registerClone(iter, clone);
    }
    return clone;
  }

  public TokenIterator[] getCloneFor(TokenIterator[] iters) throws CloneNotSupportedException {
    if (iters == null) {
      return null;
    }
    TokenIterator[] result = new TokenIterator[iters.length];
    for (int i = 0; i < iters.length; i++) {
      result[i] = getCloneFor(iters[i]);
    }
    return result;
  }

  /** Token factories hold no per-query state and are shared. */
  public TokenFactory getCloneFor(TokenFactory factory) {
    return factory;
  }

  /** The clone made so far for this object, or null. */
  @SuppressWarnings("unchecked")
  public <T> T getRegisteredClone(T original) {
    return (T) clones.get(original);
  }

  public void registerClone(Object original, Object clone) {
    clones.put(original, clone);
  }
}
