// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.storeimpl.adv;

import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.BeginElementToken;
import oracle.xml.xquery.tokens.BooleanToken;
import oracle.xml.xquery.tokens.Identifier;
import oracle.xml.xquery.tokens.NamespaceBindings;
import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.types.XQueryTypeProfile;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/** The begin token of an element built in a node store. */
public class AdvStoreElementToken implements BeginElementToken {
  private final AdvSource source;
  private final int index;
  private final QNameToken name;
  private final XQueryTypeProfile type;
  private final NamespaceBindings namespaces;
  private final BooleanToken nilled;

  AdvStoreElementToken(AdvSource source, int index, QNameToken name, XQueryTypeProfile type, NamespaceBindings namespaces,
      BooleanToken nilled) {
    this.source = source;
    this.index = index;
    this.name = name;
    this.type = type;
    this.namespaces = namespaces;
    this.nilled = nilled;
  }

  /** The element's tokens, from this begin token to its end. */
  public TokenIterator getSource(boolean b) {
    return new AdvSource.StoredIterator(source, index, true);
  }

  /** Adds the element's typed value (after its text). */
  public void addValue(AtomicToken t) {
    source.add(t.materialize());
  }

  public short getKind() {
    return Token.Kind.BEGIN_ELEMENT;
  }

  public QNameToken getTypeQName() {
    return type == null ? null : type.getTypeQName();
  }

  public XQueryTypeProfile getTypeProfile() {
    return type;
  }

  public Token materialize() {
    return this;
  }

  public Identifier getID() {
    return new AdvSource.Id(source, index);
  }

  public QNameToken getQName() {
    return name;
  }

  public BooleanToken getNilled() {
    return nilled;
  }

  public NamespaceBindings getAuxNamespaces() {
    return namespaces;
  }

  @Override
  public String toString() {
    return "<" + name.serialize() + ">";
  }
}
