// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import oracle.xml.xquery.xdbc.Context;

/** for $var [at $count] in var.getSequence() return function */
public class MapExpression extends Expression {
  private final ForLetVariable variable;
  private final Object count;
  private final Expression function;

  public MapExpression(Context ctx, ForLetVariable var, Object count, Expression function) {
    super(ctx);
    this.variable = var;
    this.count = count;
    this.function = function;
  }

  public ForLetVariable getVariable() {
    return variable;
  }

  public Object getCount() {
    return count;
  }

  public Expression getFunction() {
    return function;
  }

  public char getExpressionKind() {
    return '\u0006';
  }
}
