// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import oracle.xml.xquery.xdbc.Context;

/** A reference to a variable. */
public class VariableRef extends Expression {
  private final Variable variable;

  public VariableRef(Context ctx, Variable variable) {
    super(ctx);
    this.variable = variable;
  }

  public Variable getVariable() {
    return variable;
  }

  public char getExpressionKind() {
    return '\u0007';
  }

  @Override
  public int computeOccurences(Variable v, int max) {
    return variable == v && max > 0 ? 1 : 0;
  }

  @Override
  protected Expression copyNode(Substitution s) {
    Expression r = s.get(variable);
    if (r == null) {
      return new VariableRef(getContext(), variable);
    }
    return r instanceof Variable ? ((Variable) r).createRef(getContext()) : r.copy();
  }
}
