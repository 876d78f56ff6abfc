// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.xquf;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.iterators.FirstOrderIterator;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

public class Put extends FirstOrderIterator {
  protected int m_uriIndex;
  protected int m_inputIndex;

  public Put(Context context, Context staticContext, TokenIterator[] subIters) {
    super(context, staticContext, subIters);
  }

  protected void initInputIndexes() {
  }

  public void init() throws XQueryException {
  }

  protected Token fetchNextInputToken() throws XQueryException {
    return null;
  }

  protected String fetchURIImpl() throws XQueryException {
    return null;
  }

  protected Token fetchNext() throws XQueryException {
    return null;
  }
}
