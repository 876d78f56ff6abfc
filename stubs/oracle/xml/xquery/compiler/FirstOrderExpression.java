// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.xdbc.Context;

/** A call of a function or operator; its arguments are its children. */
public class FirstOrderExpression extends Expression {
  private Operator operator;
  private final List<Expression> arguments;

  public FirstOrderExpression(Context ctx, Operator op, Expression[] args) {
    super(ctx);
    this.operator = op;
    this.arguments = new ArrayList<>(Arrays.asList(args));
  }

  public Operator getOperator() {
    return operator;
  }

  public void setOperator(Operator op) {
    this.operator = op;
  }

  public List<Expression> getArguments() {
    return arguments;
  }

  public char getExpressionKind() {
    return '\u0002';
  }

  @Override
  public List<Expression> getChildren() {
    return new ArrayList<>(arguments);
  }

  @Override
  protected void setChild(int i, Expression e) {
    arguments.set(i, e);
  }

  @Override
  protected String label() {
    return "call " + (operator == null || operator.getName() == null ? "?" : operator.getName().canonicalString())
      + "#" + arguments.size();
  }

  @Override
  protected Expression copyNode(Substitution s) {
    Expression[] args = new Expression[arguments.size()];
    for (int i = 0; i < args.length; i++) {
      args[i] = arguments.get(i).copy(s);
    }
    return new FirstOrderExpression(getContext(), operator, args);
  }
}
