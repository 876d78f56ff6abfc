// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import oracle.xml.xquery.xdbc.Context;

public class IfThenElseExpression extends Expression {
  private final Expression condition;
  private final Expression thenExpr;
  private final Expression elseExpr;

  public IfThenElseExpression(Context ctx, Expression cond, Expression thenExpr, Expression elseExpr) {
    super(ctx);
    this.condition = cond;
    this.thenExpr = thenExpr;
    this.elseExpr = elseExpr;
  }

  public Expression getCondition() {
    return condition;
  }

  public Expression getThen() {
    return thenExpr;
  }

  public Expression getElse() {
    return elseExpr;
  }

  public char getExpressionKind() {
    return '\u0003';
  }
}
