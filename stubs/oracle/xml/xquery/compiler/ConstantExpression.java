// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;

public class ConstantExpression extends Expression {
  private final Token value;

  public ConstantExpression(Context ctx, Token value) {
    super(ctx);
    this.value = value;
  }

  public Token getValue() {
    return value;
  }

  public char getExpressionKind() {
    return '\u0001';
  }
}
