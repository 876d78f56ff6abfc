// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.core;

import java.util.List;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.iterators.GenericIterator;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/** A reference to a variable: yields the tokens of the binder's current binding, from each open(). */
public class VariableRefIterator extends GenericIterator {
  private final RTVariableBinder m_binder;
  private int m_pos;

  public VariableRefIterator(Context context, Context staticContext, RTVariableBinder binder) {
    super(context, staticContext);
    m_binder = binder;
  }

  public void open() throws XQueryException {
    super.open();
    m_pos = 0;
  }

  protected Token fetchNext() throws XQueryException {
    List<Token> value = m_binder.getValue();
    return m_pos < value.size() ? value.get(m_pos++) : null;
  }

  public TokenIterator clone(CloningContext cc) throws CloneNotSupportedException {
    VariableRefIterator clone = new VariableRefIterator(cc.getContext(), m_staticContext, m_binder.clone(cc));
    clone.setTokenFactory(cc.getCloneFor(m_tokenFactory));
    clone.setFrom(this);
    return clone;
  }
}
