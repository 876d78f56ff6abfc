// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.storeimpl.adv;

import java.util.ArrayList;
import java.util.List;
import oracle.xml.xquery.adapter.sax.SAXContentHandler;
import oracle.xml.xquery.context.NamespaceContext;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.iterators.GenericIterator;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.store.DataSource;
import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.BeginDocumentToken;
import oracle.xml.xquery.tokens.Identifier;
import oracle.xml.xquery.tokens.NodeToken;
import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.tokens.StringToken;
import oracle.xml.xquery.tokens.TextToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.tokens.URIToken;
import oracle.xml.xquery.types.XQueryTypeProfile;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/**
 * An in-memory node store: a token sequence whose node tokens carry identifiers of this source
 * (its DataSource). Tokens are added through add() or the handler.
 */
public class AdvSource implements DataSource {
  final List<Token> tokens = new ArrayList<>();
  private final AdvTokenHandler handler = new AdvTokenHandler(this);

  protected AdvSource() {
  }

  public AdvSource.AdvTokenHandler getHandler() {
    return handler;
  }

  /** An iterator over all the tokens stored. */
  public TokenIterator getIterator() {
    return new StoredIterator(this, 0, false);
  }

  /** Stores a token (materialized); node tokens get an identifier. */
  void add(Token t) {
    tokens.add(t instanceof AdvStoreElementToken ? t : BasicTokenFactory.identify(t, new Id(this, tokens.size())));
  }

  public Identifier getFirstChild(Identifier id) {
    int i = ((Id) id).index;
    if (!Token.Kind.isBegin(tokens.get(i).getKind())) {
      return null;
    }
    int j = i + 1;
    while (j < tokens.size() && (tokens.get(j).getKind() == Token.Kind.BEGIN_ATTRIBUTE || Token.Kind.isSimple(tokens.get(j)))) {
      j += tokens.get(j).getKind() == Token.Kind.BEGIN_ATTRIBUTE ? 3 : 1;
    }
    return j < tokens.size() && Token.Kind.isNode(tokens.get(j)) && !Token.Kind.isEnd(tokens.get(j))
        ? ((NodeToken) tokens.get(j)).getID() : null;
  }

  public Token getNode(Identifier id) {
    return tokens.get(((Id) id).index);
  }

  /** The identifier of the token at a position of a source. */
  static final class Id implements Identifier {
    final AdvSource source;
    final int index;

    Id(AdvSource source, int index) {
      this.source = source;
      this.index = index;
    }

    public DataSource getDataSource() {
      return source;
    }
  }

  /** Iterates the tokens from a position: all of them, or (single) the one node there. */
  static final class StoredIterator extends GenericIterator {
    private final AdvSource source;
    private final int from;
    private final boolean single;
    private int pos;
    private int depth;

    StoredIterator(AdvSource source, int from, boolean single) {
      this.source = source;
      this.from = from;
      this.single = single;
    }

    @Override
    public void open() throws XQueryException {
      pos = from;
      depth = 0;
      super.open();
    }

    protected Token fetchNext() {
      if (pos >= source.tokens.size() || (single && pos > from && depth == 0)) {
        return null;
      }
      Token t = source.tokens.get(pos++);
      depth += Token.Kind.isBegin(t.getKind()) ? 1 : Token.Kind.isEnd(t) ? -1 : 0;
      return t;
    }

    public TokenIterator clone(CloningContext cc) {
      return new StoredIterator(source, from, single);
    }
  }

  /** Builds the source's tokens from SAX-like events. */
  public static class AdvTokenHandler implements SAXContentHandler<BeginDocumentToken, AdvStoreElementToken> {
    private final AdvSource source;
    private final TokenFactory tf = BasicTokenFactory.INSTANCE;

    AdvTokenHandler(AdvSource source) {
      this.source = source;
    }

    public BeginDocumentToken beginDocument(URIToken baseURI, URIToken documentURI) {
      source.add(tf.createBeginDocument(baseURI, documentURI));
      return (BeginDocumentToken) last();
    }

    public void endDocument() {
      source.add(tf.createEndDocument());
    }

    public AdvStoreElementToken beginElement(QNameToken name, XQueryTypeProfile type, NamespaceContext ns, boolean nilled) {
      AdvStoreElementToken e = new AdvStoreElementToken(source, source.tokens.size(), name, type, ns,
          nilled ? tf.createBoolean(true) : null);
      source.add(e);
      return e;
    }

    public void endElement() {
      source.add(tf.createEndElement());
    }

    public void attribute(QNameToken name, StringToken namespaceURI, AtomicToken value) {
      source.add(tf.createBeginAttribute(name, value.getTypeProfile(), null, namespaceURI));
      source.add(value.materialize());
      source.add(tf.createEndAttribute());
    }

    /** Adjacent text is merged into one text node. */
    public void text(char[] chars) {
      Token previous = last();
      if (previous != null && previous.getKind() == Token.Kind.TEXT) {
        source.tokens.remove(source.tokens.size() - 1);
        source.add(tf.createText(((TextToken) previous).getContent().getStringValue() + new String(chars)));
      } else if (chars.length > 0) {
        source.add(tf.createText(new String(chars)));
      }
    }

    public void processingInstruction(QNameToken target, StringToken data) {
      source.add(tf.createPI(target, data));
    }

    public void comment(StringToken data) {
      source.add(tf.createComment(data));
    }

    private Token last() {
      return source.tokens.isEmpty() ? null : source.tokens.get(source.tokens.size() - 1);
    }
  }
}
