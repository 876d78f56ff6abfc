// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.node;

import java.util.ArrayDeque;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.iterators.GenericIterator;
import oracle.xml.xquery.runtime.strings.StringValue;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/**
 * fn:data: atomizes the items of the producer. An atomic value stays as it is; a node gives its
 * typed value (the atomic tokens directly in its content) when it has one, else its string value
 * as xs:untypedAtomic (comments and PIs: xs:string).
 */
public class Data extends GenericIterator {
  private TokenIterator producer;
  private final ArrayDeque<Token> pending = new ArrayDeque<>();

  public Data(Context context, Context staticContext, XQuerySourceLocation loc) {
    super(context, staticContext);
    m_sourceLoc = loc;
  }

  public void setProducer(TokenIterator producer) {
    this.producer = producer;
  }

  @Override
  public void open() throws XQueryException {
    pending.clear();
    producer.open();
    super.open();
  }

  @Override
  public void close() throws XQueryException {
    super.close();
    producer.close();
  }

  protected Token fetchNext() throws XQueryException {
    if (!pending.isEmpty()) {
      return pending.poll();
    }
    Token t = producer.next();
    if (t == null) {
      return null;
    }
    short kind = t.getKind();
    TokenFactory tf = m_tokenFactory != null ? m_tokenFactory : BasicTokenFactory.INSTANCE;
    if (Token.Kind.isSimple(kind)) {
      return t;
    }
    if (kind == Token.Kind.COMMENT || kind == Token.Kind.PI) {
      return tf.createString(StringValue.of(t));
    }
    if (kind == Token.Kind.TEXT) {
      return tf.createUntypedAtomic(StringValue.of(t));
    }
    if (!Token.Kind.isBegin(kind)) {
      return fetchNext();
    }
    // a node: its typed value, or the text of its content
    StringBuilder text = new StringBuilder();
    boolean attribute = kind == Token.Kind.BEGIN_ATTRIBUTE;
    int depth = 1;
    int attributeDepth = 0;
    while (depth > 0 && (t = producer.next()) != null) {
      kind = t.getKind();
      if (kind == Token.Kind.BEGIN_ATTRIBUTE) {
        attributeDepth = depth;
      } else if (kind == Token.Kind.END_ATTRIBUTE && attributeDepth > 0) {
        attributeDepth = 0;
      } else if (Token.Kind.isBegin(kind)) {
        depth++;
      } else if (Token.Kind.isEnd(t)) {
        depth--;
      } else if (attributeDepth == 0 && (kind == Token.Kind.TEXT || attribute)) {
        String s = StringValue.of(t);
        text.append(s == null ? "" : s);
        if (attribute && Token.Kind.isSimple(kind)) {
          pending.add(t.materialize());
        }
      } else if (attributeDepth == 0 && depth == 1 && Token.Kind.isSimple(kind)) {
        pending.add(t.materialize());
      }
    }
    if (pending.isEmpty()) {
      return tf.createUntypedAtomic(text.toString());
    }
    return pending.poll();
  }

  public TokenIterator clone(CloningContext cc) throws CloneNotSupportedException {
    Data copy = new Data(cc.getContext(), m_staticContext, m_sourceLoc);
    copy.setProducer(cc.getCloneFor(producer));
    copy.setTokenFactory(m_tokenFactory);
    return copy;
  }
}
