// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.iterators;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/**
 * The iterator of a function call: open() opens the argument iterators and then calls init();
 * close() calls deinit() and then closes the arguments. The code generator sets the operator.
 */
public abstract class FirstOrderIterator extends GenericIterator {
  protected TokenIterator[] m_subIters;
  protected Operator m_operator;

  protected FirstOrderIterator(Context context, Context staticContext, TokenIterator[] subIters) {
    super(context, staticContext);
    m_subIters = subIters != null ? subIters : new TokenIterator[0];
  }

  protected void init() throws XQueryException {
  }

  protected void deinit() throws XQueryException {
  }

  public Operator getOperator() {
    return m_operator;
  }

  public void setOperator(Operator operator) {
    m_operator = operator;
  }

  public void open() throws XQueryException {
    super.open();
    for (TokenIterator it : m_subIters) {
      it.open();
    }
    init();
  }

  public void close() throws XQueryException {
    try {
      deinit();
    } finally {
      for (TokenIterator it : m_subIters) {
        it.close();
      }
      super.close();
    }
  }

  /** A clone of the same class, built with the public (Context, Context, TokenIterator[]) constructor. */
  public TokenIterator clone(CloningContext cc) throws CloneNotSupportedException {
    try {
      FirstOrderIterator clone = getClass()
          .getConstructor(Context.class, Context.class, TokenIterator[].class)
          .newInstance(cc.getContext(), m_staticContext, cc.getCloneFor(m_subIters));
      clone.m_operator = m_operator;
      clone.setTokenFactory(cc.getCloneFor(m_tokenFactory));
      clone.setFrom(this);
      return clone;
    } catch (ReflectiveOperationException e) {
      CloneNotSupportedException ex = new CloneNotSupportedException(getClass().getName());
      ex.initCause(e);
      throw ex;
    }
  }
}
