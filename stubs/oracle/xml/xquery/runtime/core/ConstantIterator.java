// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.core;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.iterators.GenericIterator;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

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
    return null;
  }

  public TokenIterator clone(CloningContext cc) throws CloneNotSupportedException {
    return null;
  }
}
