// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.storeimpl.adv;

import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.BooleanToken;
import oracle.xml.xquery.tokens.NamespaceBindings;
import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.types.XQueryTypeProfile;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/** The begin token of an element built in a node store; its identifier tells its place there. */
public class AdvStoreElementToken extends BasicTokenFactory.BeginElement {
  AdvStoreElementToken(AdvSource source, int index, QNameToken name, XQueryTypeProfile type, NamespaceBindings namespaces,
      BooleanToken nilled) {
    super(name, type, namespaces, nilled, new AdvSource.Id(source, index));
  }

  /** The element's tokens, from this begin token to its end. */
  public TokenIterator getSource(boolean b) {
    AdvSource.Id id = (AdvSource.Id) getID();
    return new AdvSource.StoredIterator(id.source, id.index, true);
  }

  /** Adds the element's typed value (after its text). */
  public void addValue(AtomicToken t) {
    ((AdvSource.Id) getID()).source.add(t.materialize());
  }
}
