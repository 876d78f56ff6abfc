// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.iterators;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;

/**
 * Iterator template: subclasses produce tokens with fetchNext() (null at the end); this class
 * adds the one-token look-ahead, the end state and skipping. The nesting depth of the tokens
 * returned so far tells skipToNextNode() what the current node is. An iterator can be reopened.
 */
public abstract class GenericIterator extends AbstractIterator {
  private boolean m_open;
  private boolean m_done;
  private Token m_peeked;
  private int m_depth;

  protected GenericIterator() {
  }

  protected GenericIterator(Context context, Context staticContext) {
    super(context, staticContext);
  }

  protected abstract Token fetchNext() throws XQueryException;

  /** Skips the rest of the innermost open node; subclasses may do it faster. */
  protected void doSkip() throws XQueryException {
    defaultSkipToNextNode();
  }

  /** Reads through fetchNext() up to and including the end of the innermost open node. */
  protected final void defaultSkipToNextNode() throws XQueryException {
    for (int depth = 1; depth > 0;) {
      Token t = fetch();
      if (t == null) {
        return;
      }
      depth += step(t);
    }
  }

  /** No fetchNext() call follows the current one: the iterator ends after its result. */
  protected final void markGenericDone() {
    m_done = true;
  }

  /** Copies the settings of the iterator this one was cloned from. */
  protected void setFrom(GenericIterator other) {
    m_sourceLoc = other.m_sourceLoc;
    if (m_tokenFactory == null) {
      m_tokenFactory = other.m_tokenFactory;
    }
  }

  /** Throws the error that the prototype builds with this iterator's source location. */
  protected void reportUserError(XQueryException proto, Object... args) throws XQueryException {
    throw proto.create(m_sourceLoc, args);
  }

  protected void reportUserError(XQueryException proto, Throwable cause, Object... args) throws XQueryException {
    throw proto.create(m_sourceLoc, cause, args);
  }

  public void open() throws XQueryException {
    m_open = true;
    m_done = false;
    m_peeked = null;
    m_depth = 0;
  }

  public boolean isOpen() {
    return m_open;
  }

  public Token next() throws XQueryException {
    Token t = m_peeked;
    if (t != null) {
      m_peeked = null;
    } else {
      t = fetch();
    }
    if (t != null) {
      m_depth += step(t);
    }
    return t;
  }

  public boolean hasNext() throws XQueryException {
    return peekNext() != null;
  }

  public Token peekNext() throws XQueryException {
    if (m_peeked == null) {
      m_peeked = fetch();
    }
    return m_peeked;
  }

  public void skipToNextNode() throws XQueryException {
    if (m_depth <= 0) {
      return;
    }
    if (m_peeked == null) {
      doSkip();
      m_depth--;
      return;
    }
    int target = m_depth - 1;
    while (m_depth > target && next() != null) {
    }
    m_depth = target;
  }

  /** Skips up to maxItemCount items, stopping at an end token that closes an enclosing node. */
  public void skipItems(long maxItemCount) throws XQueryException {
    for (long i = 0; i < maxItemCount; i++) {
      Token t = peekNext();
      if (t == null || Token.Kind.isEnd(t)) {
        return;
      }
      next();
      if (Token.Kind.isBegin(t.getKind())) {
        skipToNextNode();
      }
    }
  }

  public void close() throws XQueryException {
    m_open = false;
    m_peeked = null;
  }

  private Token fetch() throws XQueryException {
    if (m_done) {
      return null;
    }
    Token t = fetchNext();
    if (t == null) {
      m_done = true;
    }
    return t;
  }

  private static int step(Token t) {
    return Token.Kind.isBegin(t.getKind()) ? 1 : Token.Kind.isEnd(t) ? -1 : 0;
  }
}
