// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import java.util.ArrayList;
import java.util.List;
import oracle.xml.xquery.xdbc.Context;

/**
 * for $var in S group by $k1 := K1, ... (and functionally dependent $fd := F, ...) return R, where
 * in R the group variable stands for the values $var took in the group.
 */
public class GroupByExpression extends Expression {
  private final ForLetVariable variable;
  private final List<ForLetVariable> groupbyVariables;
  private final List<ForLetVariable> fdVariables;
  private final GroupVariable groupVariable;
  private Expression returnExpr;

  public GroupByExpression(Context ctx, ForLetVariable variable, List<ForLetVariable> groupby, List<ForLetVariable> fd, GroupVariable groupVariable, Expression ret) {
    super(ctx);
    this.variable = variable;
    this.groupbyVariables = new ArrayList<>(groupby);
    this.fdVariables = new ArrayList<>(fd);
    this.groupVariable = groupVariable;
    this.returnExpr = ret;
  }

  public ForLetVariable getVariable() {
    return variable;
  }

  public List<ForLetVariable> getGroupbyVariables() {
    return groupbyVariables;
  }

  public List<ForLetVariable> getFDVariables() {
    return fdVariables;
  }

  public Expression getReturn() {
    return returnExpr;
  }

  public GroupVariable getGroupVariable() {
    return groupVariable;
  }

  public char getExpressionKind() {
    return '\u0015';
  }

  @Override
  public List<Expression> getChildren() {
    List<Expression> l = new ArrayList<>();
    l.add(variable);
    l.addAll(groupbyVariables);
    l.addAll(fdVariables);
    l.add(groupVariable);
    l.add(returnExpr);
    return l;
  }

  @Override
  protected void setChild(int i, Expression e) {
    if (i != groupbyVariables.size() + fdVariables.size() + 2) {
      super.setChild(i, e);
    }
    returnExpr = e;
  }

  @Override
  protected String label() {
    return "group-by keys=" + groupbyVariables.size() + " fd=" + fdVariables.size();
  }

  @Override
  protected Expression copyNode(Substitution s) {
    ForLetVariable v = (ForLetVariable) variable.copy(s);
    List<ForLetVariable> gb = new ArrayList<>();
    for (ForLetVariable lv : groupbyVariables) {
      gb.add((ForLetVariable) lv.copy(s));
    }
    List<ForLetVariable> fd = new ArrayList<>();
    for (ForLetVariable lv : fdVariables) {
      fd.add((ForLetVariable) lv.copy(s));
    }
    GroupVariable g = (GroupVariable) groupVariable.copy(s);
    return new GroupByExpression(getContext(), v, gb, fd, g, returnExpr.copy(s));
  }
}
