// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.core;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.iterators.GenericIterator;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/** Yields one token, the current value (none when it is null), each time it is opened. */
public class ConstantIterator extends GenericIterator {
  private Token value;

  public ConstantIterator(Context context, Context staticContext, Token value) {
    super(context, staticContext);
    this.value = value;
  }

  public void setValue(Token value) {
    this.value = value;
  }

  protected Token fetchNext() throws XQueryException {
    markGenericDone();
    return value;
  }

  public TokenIterator clone(CloningContext cc) throws CloneNotSupportedException {
    ConstantIterator clone = new ConstantIterator(cc.getContext(), m_staticContext, value);
    clone.setTokenFactory(cc.getCloneFor(m_tokenFactory));
    clone.setFrom(this);
    return clone;
  }
}
