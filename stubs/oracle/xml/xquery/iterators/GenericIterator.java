// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.iterators;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

public abstract class GenericIterator extends AbstractIterator {
  protected GenericIterator() {
  }

  protected GenericIterator(Context context, Context staticContext) {
    super(context, staticContext);
  }

  protected abstract Token fetchNext() throws XQueryException;

  protected void doSkip() throws XQueryException {
  }

  protected final void defaultSkipToNextNode() throws XQueryException {
  }

  protected final void markGenericDone() {
  }

  /** Copies the settings of the iterator this one was cloned from. */
  protected void setFrom(GenericIterator other) {
    m_sourceLoc = other.m_sourceLoc;
    if (m_tokenFactory == null) {
      m_tokenFactory = other.m_tokenFactory;
    }
  }

  protected void reportUserError(XQueryException proto, Object... args) throws XQueryException {
    throw proto.create(m_sourceLoc, args);
  }

  protected void reportUserError(XQueryException proto, Throwable cause, Object... args) throws XQueryException {
    throw proto.create(m_sourceLoc, cause, args);
  }

  public void open() throws XQueryException {
  }

  public Token next() throws XQueryException {
    return null;
  }

  public boolean hasNext() throws XQueryException {
    return false;
  }

  public void close() throws XQueryException {
  }

  public abstract TokenIterator clone(CloningContext cc) throws CloneNotSupportedException;

  public boolean isOpen() {
    return false;
  }

  public Token peekNext() throws XQueryException {
    return null;
  }

  public void skipToNextNode() throws XQueryException {
  }

  public void skipItems(long maxItemCount) throws XQueryException {
  }
}
