// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.storeimpl.adv;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.store.Store;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/** The in-memory store: each stored sequence gets its own AdvSource. */
public class AdvStore implements Store {
  /** Reads the whole source (opened and closed here) into a new node source and iterates that. */
  public TokenIterator getStoredSequence(TokenIterator source, Object options) throws XQueryException {
    AdvSource stored = new AdvSource();
    source.open();
    for (Token t; (t = source.next()) != null;) {
      stored.add(t);
    }
    source.close();
    return stored.getIterator();
  }
}
