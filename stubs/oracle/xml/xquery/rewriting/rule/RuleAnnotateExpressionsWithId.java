// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.rewriting.rule;

import java.util.Arrays;
import oracle.xml.xquery.compiler.Expression;
import oracle.xml.xquery.rewriting.framework.AbstractTopDownRule;
import oracle.xml.xquery.rewriting.framework.OptimizerData;

/**
 * Gives every node of the plan an id: its number in pre-order, as a one-element path. Master and
 * workers compile the same plan, so a node's id names the same node on both.
 */
public class RuleAnnotateExpressionsWithId extends AbstractTopDownRule {
  public static final String ID = "exprId";

  private int next;

  @Override
  public Expression rewritePre(OptimizerData data, Expression expr) {
    expr.replaceAnnotation(ID, new int[] {next++});
    return fail(0);
  }

  @Override
  public boolean isRunOnce() {
    return true;
  }

  /** The id the node was given, or null. */
  public static int[] getId(Expression e) {
    return (int[]) e.getAnnotation(ID);
  }

  /** The node below root (or root) with this id, or null. */
  public static Expression findExpressionById(Expression root, int[] path, OptimizerData data) {
    if (Arrays.equals(getId(root), path)) {
      return root;
    }
    for (Expression c : root.getChildren()) {
      Expression found = findExpressionById(c, path, data);
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}
