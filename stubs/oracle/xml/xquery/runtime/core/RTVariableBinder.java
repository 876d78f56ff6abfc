// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.core;

import java.util.ArrayList;
import java.util.List;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/**
 * Binds a variable to its input: a for-variable to one item of the input per nextBinding(), a
 * variable bound to a whole sequence (wholeSequence) to all of the input at the first
 * nextBinding(). The bound tokens are kept (materialized) and read through createRef().
 */
public class RTVariableBinder {
  private final Context m_staticContext;
  private final TokenIterator m_input;
  private final boolean m_wholeSequence;
  private final List<Token> m_value = new ArrayList<>();
  private boolean m_bound;

  public RTVariableBinder(Context context, Context staticContext, TokenIterator input, boolean wholeSequence) {
    m_staticContext = staticContext;
    m_input = input;
    m_wholeSequence = wholeSequence;
  }

  public TokenIterator getInput() {
    return m_input;
  }

  public void open() throws XQueryException {
    m_value.clear();
    m_bound = false;
    m_input.open();
  }

  /** Binds the next value; false when the input has none left. */
  public boolean nextBinding() throws XQueryException {
    m_value.clear();
    if (m_wholeSequence) {
      if (m_bound) {
        return false;
      }
      m_bound = true;
      for (Token t; (t = m_input.next()) != null;) {
        m_value.add(t.materialize());
      }
      return true;
    }
    int depth = 0;
    do {
      Token t = m_input.next();
      if (t == null) {
        break;
      }
      m_value.add(t.materialize());
      depth += Token.Kind.isBegin(t.getKind()) ? 1 : Token.Kind.isEnd(t) ? -1 : 0;
    } while (depth > 0);
    return !m_value.isEmpty();
  }

  public void close() throws XQueryException {
    m_input.close();
  }

  /** The tokens of the current binding. */
  public List<Token> getValue() {
    return m_value;
  }

  /** An iterator over the current binding, for the references to the variable. */
  public TokenIterator createRef(Context context, Context staticContext) {
    return new VariableRefIterator(context, staticContext, this);
  }

  public RTVariableBinder clone(CloningContext cc) throws CloneNotSupportedException {
    RTVariableBinder clone = cc.getRegisteredClone(this);
    if (clone == null) {
      clone = new RTVariableBinder(cc.getContext(), m_staticContext, cc.getCloneFor(m_input), m_wholeSequence);
      cc.registerClone(this, clone);
    }
    return clone;
  }
}
