// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.serialization;

import java.util.ArrayDeque;
import oracle.xml.xquery.exceptions.XQueryDynamicException;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.iterators.GenericIterator;
import oracle.xml.xquery.runtime.strings.StringValue;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/**
 * Sequence normalization (XQuery serialization): the input sequence becomes one document node.
 * Top-level atomic values become text (adjacent ones separated by a space), top-level documents
 * are replaced by their children, adjacent text is merged and empty text dropped; a top-level
 * attribute is an error.
 */
public class SequenceNormalizer extends GenericIterator {
  private final TokenIterator input;
  private final ArrayDeque<Token> pending = new ArrayDeque<>();
  private boolean started;
  private boolean done;
  private boolean inTopDocument;
  private boolean lastAtomic;
  private int depth;

  public SequenceNormalizer(TokenIterator input) {
    this.input = input;
  }

  @Override
  public void open() throws XQueryException {
    pending.clear();
    started = false;
    done = false;
    inTopDocument = false;
    lastAtomic = false;
    depth = 0;
    input.open();
    super.open();
  }

  @Override
  public void close() throws XQueryException {
    super.close();
    input.close();
  }

  private TokenFactory factory() {
    return m_tokenFactory != null ? m_tokenFactory : BasicTokenFactory.INSTANCE;
  }

  protected Token fetchNext() throws XQueryException {
    if (!pending.isEmpty()) {
      return pending.poll();
    }
    if (done) {
      return null;
    }
    if (!started) {
      started = true;
      return factory().createBeginDocument(null);
    }
    StringBuilder text = new StringBuilder();
    while (true) {
      Token t = input.next();
      if (t == null) {
        done = true;
        flush(text);
        pending.add(factory().createEndDocument());
        return pending.poll();
      }
      short kind = t.getKind();
      if (depth > 0) {
        depth += Token.Kind.isBegin(kind) ? 1 : Token.Kind.isEnd(t) ? -1 : 0;
        return t;
      }
      boolean atomic = Token.Kind.isSimple(kind);
      if (kind == Token.Kind.BEGIN_DOCUMENT || kind == Token.Kind.END_DOCUMENT) {
        inTopDocument = kind == Token.Kind.BEGIN_DOCUMENT;
      } else if (atomic && !inTopDocument) {
        text.append(lastAtomic ? " " : "").append(StringValue.of(t));
      } else if (kind == Token.Kind.TEXT) {
        text.append(StringValue.of(t));
      } else if (kind == Token.Kind.BEGIN_ATTRIBUTE || !atomic && !Token.Kind.isNode(t)) {
        throw XQueryDynamicException.SER_NOT_SERIALIZABLE.create(m_sourceLoc, Token.Kind.toString(kind));
      } else if (!atomic) {
        flush(text);
        depth += Token.Kind.isBegin(kind) ? 1 : 0;
        pending.add(t);
        lastAtomic = false;
        return pending.poll();
      }
      lastAtomic = atomic && !inTopDocument;
    }
  }

  private void flush(StringBuilder text) {
    if (text.length() > 0) {
      pending.add(factory().createText(text.toString()));
    }
  }

  public TokenIterator clone(CloningContext cc) throws CloneNotSupportedException {
    SequenceNormalizer copy = new SequenceNormalizer(cc.getCloneFor(input));
    copy.setTokenFactory(m_tokenFactory);
    return copy;
  }
}
