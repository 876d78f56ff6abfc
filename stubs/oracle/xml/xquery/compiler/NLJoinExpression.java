// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import oracle.xml.xquery.xdbc.Context;

/** A nested-loop join: the return is evaluated for each pair satisfying the join condition. */
public class NLJoinExpression extends JoinExpression {
  private Expression joinCondition;

  public NLJoinExpression(Context ctx, ForLetVariable left, ForLetVariable right, Expression condition, Expression ret, byte kind) {
    super(ctx, left, right, ret, kind, 0);
    this.joinCondition = condition;
  }

  public Expression getJoinCondition() {
    return joinCondition;
  }

  @Override
  protected List<Expression> getConditions() {
    return new ArrayList<>(Arrays.asList(joinCondition));
  }

  @Override
  protected void setCondition(int i, Expression e) {
    joinCondition = e;
  }

  @Override
  protected Expression copyNode(Substitution s) {
    ForLetVariable l = (ForLetVariable) getLeftVariable().copy(s);
    ForLetVariable r = (ForLetVariable) getRightVariable().copy(s);
    return new NLJoinExpression(getContext(), l, r, joinCondition.copy(s), getReturn().copy(s), getKind());
  }
}
