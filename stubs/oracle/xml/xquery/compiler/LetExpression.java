// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import oracle.xml.xquery.xdbc.Context;

public class LetExpression extends Expression {
  private final ForLetVariable variable;
  private final Expression body;

  /** let $var := var.getSequence() return body */
  public LetExpression(Context ctx, ForLetVariable var, Expression body) {
    super(ctx);
    this.variable = var;
    this.body = body;
  }

  public ForLetVariable getVariable() {
    return variable;
  }

  public Expression getBody() {
    return body;
  }

  public char getExpressionKind() {
    return '\u0005';
  }
}
