// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import oracle.xml.xquery.xdbc.Context;

/** let $var := var.getSequence() return body */
public class LetExpression extends Expression {
  private final ForLetVariable variable;
  private Expression body;

  public LetExpression(Context ctx, ForLetVariable var, Expression body) {
    super(ctx);
    this.variable = var;
    this.body = body;
  }

  public char getExpressionKind() {
    return '\u0005';
  }

  @Override
  public List<Expression> getChildren() {
    return new ArrayList<>(Arrays.asList(variable, body));
  }

  @Override
  protected void setChild(int i, Expression e) {
    if (i != 1) {
      super.setChild(i, e);
    }
    body = e;
  }

  @Override
  protected String label() {
    return "let-return";
  }

  @Override
  protected Expression copyNode(Substitution s) {
    ForLetVariable v = (ForLetVariable) variable.copy(s);
    return new LetExpression(getContext(), v, body.copy(s));
  }
}
