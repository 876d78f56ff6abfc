// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.rewriting.rule;

import oracle.xml.xquery.compiler.Expression;
import oracle.xml.xquery.rewriting.framework.AbstractTopDownRule;
import oracle.xml.xquery.rewriting.framework.OptimizerData;

/**
 * Chooses join implementations, index joins using at most getIndexJoinConjunctLimit() equality
 * conjuncts. The compiled subset builds no joins, and a join built by hand comes with its
 * implementation, so there is nothing to choose: the rule leaves the plan as it is.
 */
public class RuleAssignJoinImplementationsBasic extends AbstractTopDownRule {
  public RuleAssignJoinImplementationsBasic() {
  }

  /** The most equality conjuncts an index join may use. */
  protected int getIndexJoinConjunctLimit() {
    return Integer.MAX_VALUE;
  }

  @Override
  public Expression rewritePre(OptimizerData data, Expression expr) {
    return fail(0);
  }

  @Override
  public boolean isRunOnce() {
    return true;
  }
}
