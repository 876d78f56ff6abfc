// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import oracle.xml.xquery.xdbc.Context;

public class IfThenElseExpression extends Expression {
  private final Expression[] parts;

  public IfThenElseExpression(Context ctx, Expression cond, Expression thenExpr, Expression elseExpr) {
    super(ctx);
    this.parts = new Expression[] {cond, thenExpr, elseExpr};
  }

  public char getExpressionKind() {
    return '\u0003';
  }

  @Override
  public List<Expression> getChildren() {
    return new ArrayList<>(Arrays.asList(parts));
  }

  @Override
  protected void setChild(int i, Expression e) {
    parts[i] = e;
  }

  @Override
  protected String label() {
    return "if";
  }

  @Override
  protected Expression copyNode(Substitution s) {
    return new IfThenElseExpression(getContext(), parts[0].copy(s), parts[1].copy(s), parts[2].copy(s));
  }
}
