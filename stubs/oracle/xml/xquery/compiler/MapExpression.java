// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import oracle.xml.xquery.xdbc.Context;

/** for $var [at $count] in var.getSequence() return function */
public class MapExpression extends Expression {
  private final ForLetVariable variable;
  private final Object count;
  private Expression function;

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

  @Override
  public List<Expression> getChildren() {
    return new ArrayList<>(Arrays.asList(variable, function));
  }

  @Override
  protected void setChild(int i, Expression e) {
    if (i != 1) {
      super.setChild(i, e);
    }
    function = e;
  }

  @Override
  protected String label() {
    return count == null ? "map" : "map-at";
  }

  @Override
  protected Expression copyNode(Substitution s) {
    ForLetVariable v = (ForLetVariable) variable.copy(s);
    return new MapExpression(getContext(), v, count, function.copy(s));
  }
}
