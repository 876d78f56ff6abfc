// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import oracle.xml.xquery.xdbc.Context;

/**
 * A join of the left and right for variables, evaluating the return for each match. The kind
 * is 0 inner, 1 left outer, 2 semi, 3 anti; the implementation 0 nested loop, 2 index.
 */
public class JoinExpression extends Expression {
  private ForLetVariable leftVariable;
  private ForLetVariable rightVariable;
  private Expression returnExpr;
  private byte kind;
  private int impl;

  protected JoinExpression() {
  }

  protected JoinExpression(Context ctx, ForLetVariable left, ForLetVariable right, Expression ret, byte kind, int impl) {
    super(ctx);
    this.leftVariable = left;
    this.rightVariable = right;
    this.returnExpr = ret;
    this.kind = kind;
    this.impl = impl;
  }

  public ForLetVariable getLeftVariable() {
    return leftVariable;
  }

  public ForLetVariable getRightVariable() {
    return rightVariable;
  }

  public Expression getReturn() {
    return returnExpr;
  }

  public int getImpl() {
    return impl;
  }

  public byte getKind() {
    return kind;
  }

  public char getExpressionKind() {
    return '\u001a';
  }
}
