// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import oracle.xml.xquery.xdbc.Context;

/** A nested-loop join: the return is evaluated for each pair satisfying the join condition. */
public class NLJoinExpression extends JoinExpression {
  private Expression joinCondition;

  protected NLJoinExpression() {
  }

  public NLJoinExpression(Context ctx, ForLetVariable left, ForLetVariable right, Expression condition, Expression ret, byte kind) {
    super(ctx, left, right, ret, kind, 0);
    this.joinCondition = condition;
  }

  public Expression getJoinCondition() {
    return joinCondition;
  }
}
