// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.xdbc.Context;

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
}
