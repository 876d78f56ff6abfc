// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.iterators;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

public abstract class FirstOrderIterator extends GenericIterator {
  protected TokenIterator[] m_subIters;
  protected Operator m_operator;

  protected FirstOrderIterator() {
  }

  protected FirstOrderIterator(Context context, Context staticContext, TokenIterator[] subIters) {
    super(context, staticContext);
    m_subIters = subIters;
  }

  protected void init() throws XQueryException {
  }

  protected void deinit() throws XQueryException {
  }

  public Operator getOperator() {
    return m_operator;
  }

  public TokenIterator clone(CloningContext cc) throws CloneNotSupportedException {
    return null;
  }
}
