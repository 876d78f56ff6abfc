// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.storeimpl.adv;

import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.BeginElementToken;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

public abstract class AdvStoreElementToken implements BeginElementToken {
  public TokenIterator getSource(boolean b) {
    return null;
  }

  public void addValue(AtomicToken t) {
  }
}
