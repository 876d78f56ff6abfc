// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.node;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.iterators.GenericIterator;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

public class Data extends GenericIterator {
  private TokenIterator producer;

  public Data(Context context, Context staticContext, XQuerySourceLocation loc) {
    super(context, staticContext);
    m_sourceLoc = loc;
  }

  public void setProducer(TokenIterator producer) {
    this.producer = producer;
  }

  protected Token fetchNext() throws XQueryException {
    return null;
  }

  public TokenIterator clone(CloningContext cc) {
    return null;
  }
}
