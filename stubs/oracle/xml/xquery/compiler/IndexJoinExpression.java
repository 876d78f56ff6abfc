// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import java.util.ArrayList;
import java.util.List;
import oracle.xml.xquery.xdbc.Context;

/** A hash join on equality conditions (left key = right key). */
public class IndexJoinExpression extends JoinExpression {
  private final List<IndexJoinExpression.IndexJoinPair> joinEqConditions;
  private final Object blockedInputMode;

  public IndexJoinExpression(Context ctx, ForLetVariable left, ForLetVariable right, List<IndexJoinExpression.IndexJoinPair> conds, Expression ret, byte kind, Object blockedInputMode) {
    super(ctx, left, right, ret, kind, 2);
    this.joinEqConditions = new ArrayList<>(conds);
    this.blockedInputMode = blockedInputMode;
  }

  public List<IndexJoinExpression.IndexJoinPair> getJoinEqConditions() {
    return joinEqConditions;
  }

  public Object getBlockedInputMode() {
    return blockedInputMode;
  }

  @Override
  protected List<Expression> getConditions() {
    List<Expression> l = new ArrayList<>();
    for (IndexJoinPair p : joinEqConditions) {
      l.add(p.m_left);
      l.add(p.m_right);
    }
    return l;
  }

  @Override
  protected void setCondition(int i, Expression e) {
    IndexJoinPair p = joinEqConditions.get(i / 2);
    if (i % 2 == 0) {
      p.m_left = e;
    } else {
      p.m_right = e;
    }
  }

  @Override
  protected Expression copyNode(Substitution s) {
    ForLetVariable l = (ForLetVariable) getLeftVariable().copy(s);
    ForLetVariable r = (ForLetVariable) getRightVariable().copy(s);
    List<IndexJoinPair> conds = new ArrayList<>();
    for (IndexJoinPair p : joinEqConditions) {
      conds.add(new IndexJoinPair(p.m_left.copy(s), p.m_right.copy(s)));
    }
    return new IndexJoinExpression(getContext(), l, r, conds, getReturn().copy(s), getKind(), blockedInputMode);
  }

  public static class IndexJoinPair {
    public Expression m_left;
    public Expression m_right;

    public IndexJoinPair(Expression left, Expression right) {
      this.m_left = left;
      this.m_right = right;
    }
  }
}
