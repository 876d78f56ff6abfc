// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;

/** A literal: one atomic value. */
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

  @Override
  protected String label() {
    return "const " + value.getKind() + ":"
      + (value instanceof AtomicToken ? ((AtomicToken) value).serialize() : String.valueOf(value));
  }

  @Override
  protected Expression copyNode(Substitution s) {
    return new ConstantExpression(getContext(), value);
  }
}
