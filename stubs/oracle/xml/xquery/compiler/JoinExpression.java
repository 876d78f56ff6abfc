// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import oracle.xml.xquery.xdbc.Context;

/**
 * A join of the left and right for variables, evaluating the return for each match. The kind
 * is 0 inner, 1 left outer, 2 semi, 3 anti; the implementation 0 nested loop, 2 index. Children:
 * the left and right variables, the join conditions, the return.
 */
public abstract class JoinExpression extends Expression {
  private final ForLetVariable leftVariable;
  private final ForLetVariable rightVariable;
  private Expression returnExpr;
  private final byte kind;
  private final int impl;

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

  /** The condition expressions, in child order. */
  protected abstract List<Expression> getConditions();

  protected abstract void setCondition(int i, Expression e);

  @Override
  public List<Expression> getChildren() {
    List<Expression> l = new ArrayList<>(Arrays.asList(leftVariable, rightVariable));
    l.addAll(getConditions());
    l.add(returnExpr);
    return l;
  }

  @Override
  protected void setChild(int i, Expression e) {
    int n = getConditions().size();
    if (i == n + 2) {
      returnExpr = e;
    } else if (i >= 2 && i < n + 2) {
      setCondition(i - 2, e);
    } else {
      super.setChild(i, e);
    }
  }

  @Override
  protected String label() {
    return "join impl=" + impl + " kind=" + kind;
  }
}
