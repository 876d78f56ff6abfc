// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.rewriting.rule;

import oracle.xml.xquery.compiler.Expression;
import oracle.xml.xquery.rewriting.framework.OptimizerData;

public class RuleAnnotateExpressionsWithId {
  public static Expression findExpressionById(Expression root, int[] path, OptimizerData data) {
    return null;
  }
}
