// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.rewriting.rule;

import java.util.ArrayList;
import java.util.List;
import oracle.xml.xquery.compiler.CompilerTools;
import oracle.xml.xquery.compiler.Expression;
import oracle.xml.xquery.compiler.FirstOrderExpression;
import oracle.xml.xquery.compiler.IndexJoinExpression;
import oracle.xml.xquery.compiler.IndexJoinExpression.IndexJoinPair;
import oracle.xml.xquery.compiler.NLJoinExpression;
import oracle.xml.xquery.context.BaseContextOperators;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.rewriting.framework.AbstractTopDownRule;
import oracle.xml.xquery.rewriting.framework.OptimizerData;

/**
 * Chooses join implementations: a nested-loop join whose condition is a conjunction (op:and) of
 * equalities (op:integer-equal), each between a left-side and a right-side expression, becomes an
 * index join on them when there are at most getIndexJoinConjunctLimit() of them. The compiled
 * subset builds no joins; joins come from plans built by hand.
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
    if (!(expr instanceof NLJoinExpression)) {
      return fail(0);
    }
    NLJoinExpression j = (NLJoinExpression) expr;
    List<IndexJoinPair> pairs = new ArrayList<>();
    if (!equalities(j, j.getJoinCondition(), pairs) || pairs.size() > getIndexJoinConjunctLimit()) {
      return fail(1);
    }
    Expression index = new IndexJoinExpression(j.getContext(), j.getLeftVariable(), j.getRightVariable(), pairs,
                                               j.getReturn(), j.getKind(), null);
    index.setSourceLocation(j.getSourceLocation());
    return pass(0, index);
  }

  /** Adds the (left, right) pairs of the equalities of c to pairs; false if c is not such a conjunction. */
  private static boolean equalities(NLJoinExpression j, Expression c, List<IndexJoinPair> pairs) {
    Operator op = CompilerTools.getOperatorIfFirstOrderExpr(c);
    if (op != BaseContextOperators.AND && op != BaseContextOperators.INTEGER_EQ) {
      return false;
    }
    Expression a = ((FirstOrderExpression) c).getArguments().get(0);
    Expression b = ((FirstOrderExpression) c).getArguments().get(1);
    if (op == BaseContextOperators.AND) {
      return equalities(j, a, pairs) && equalities(j, b, pairs);
    }
    if (side(j, a) * side(j, b) != -1) {
      return false;
    }
    pairs.add(side(j, a) == 1 ? new IndexJoinPair(a, b) : new IndexJoinPair(b, a));
    return true;
  }

  /** 1: e uses the left variable only, -1: the right one only, 0: both or neither. */
  private static int side(NLJoinExpression j, Expression e) {
    int left = e.computeOccurences(j.getLeftVariable(), 1);
    int right = e.computeOccurences(j.getRightVariable(), 1);
    return left - right;
  }

  @Override
  public boolean isRunOnce() {
    return true;
  }
}
