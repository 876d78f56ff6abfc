// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.xquf;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.iterators.FirstOrderIterator;
import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.StringToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.types.XQueryUpdateType;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/**
 * fn:put in stream-put mode: each evaluation (open) yields the pending update as a stream, a
 * BeginPutToken with the URI and the operator's update type, the content tokens, then the end-put
 * token (8717). m_inputIndex/m_uriIndex pick the content and URI arguments (-1: none); the URI is
 * read once per evaluation through fetchURI().
 */
public class Put extends FirstOrderIterator {
  protected int m_uriIndex;
  protected int m_inputIndex;
  private int m_state;

  public Put(Context context, Context staticContext, TokenIterator[] subIters) {
    super(context, staticContext, subIters);
  }

  /** fn:put($node, $uri): content first, then the URI; with one argument there is no URI. */
  protected void initInputIndexes() {
    m_inputIndex = 0;
    m_uriIndex = m_subIters.length > 1 ? 1 : -1;
  }

  public void init() throws XQueryException {
    initInputIndexes();
    m_state = 0;
  }

  /** The next content token, null after the last. */
  protected Token fetchNextInputToken() throws XQueryException {
    return m_inputIndex < 0 ? null : m_subIters[m_inputIndex].next();
  }

  /** The URI of the put; subclasses may answer without reading the URI argument. */
  protected String fetchURI() throws XQueryException {
    return fetchURIImpl();
  }

  /** The string value of the URI argument, null when there is none or it is empty. */
  protected String fetchURIImpl() throws XQueryException {
    Token t = m_uriIndex < 0 ? null : m_subIters[m_uriIndex].next();
    if (t instanceof StringToken) {
      return ((StringToken) t).getStringValue();
    }
    return t instanceof AtomicToken ? ((AtomicToken) t).serialize() : t == null ? null : t.toString();
  }

  protected Token fetchNext() throws XQueryException {
    switch (m_state) {
      case 0:
        m_state = 1;
        XQueryUpdateType type = m_operator != null ? m_operator.getUpdateType() : null;
        return BasicTokenFactory.INSTANCE.createBeginPut(fetchURI(), type != null ? type : XQueryUpdateType.PUT);
      case 1:
        Token t = fetchNextInputToken();
        if (t != null) {
          return t;
        }
        m_state = 2;
        return BasicTokenFactory.INSTANCE.createEndPut();
      default:
        return null;
    }
  }
}
