// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import oracle.xml.xquery.xdbc.Context;

/**
 * After group by, the grouped for variable: it stands for the sequence of the values the for
 * variable took in the group.
 */
public class GroupVariable extends Variable {
  private final ForLetVariable grouped;

  public GroupVariable(Context ctx, ForLetVariable grouped) {
    super(ctx);
    this.grouped = grouped;
  }

  public ForLetVariable getGroupedVariable() {
    return grouped;
  }

  @Override
  protected String label() {
    return "group";
  }

  @Override
  protected Variable copyVariable(Substitution s) {
    Expression g = s.get(grouped);
    return new GroupVariable(getContext(), g instanceof ForLetVariable ? (ForLetVariable) g : grouped);
  }
}
