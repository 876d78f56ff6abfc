// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.rewriting.framework;

import java.util.List;
import oracle.xml.xquery.compiler.Expression;
import oracle.xml.xquery.compiler.TypeChecker;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.rewriting.rule.RuleAnnotateExpressionsWithId;

/**
 * Runs rules over a plan. A top-down rule sees a node before its children (the children of its
 * replacement, if it returns one); a bottom-up rule sees the children first. A run-once rule makes
 * one pass, any other rule passes over the plan until a pass changes nothing.
 */
public final class Optimizer {
  private static final int MAX_PASSES = 100;
  /** The product's MapReduce rules; the engine finds them by name. */
  private static final String RULES = "oracle.hadoop.xquery.rewriting.rule.";

  private final OptimizerData data;
  private boolean changed;

  public Optimizer(OptimizerData data) {
    this.data = data;
  }

  public Expression getPlan() {
    return data.getExpression();
  }

  /**
   * The rules of the MapReduce modes, in order: join implementations (the MR variant), introduce
   * MapReduce sources, translate into MapReduce (bottom-up, to a fix-point), insert combiners,
   * annotate ids, finalize.
   */
  public static Expression optimizeMapReduce(Expression plan) throws XQueryException {
    Optimizer o = new Optimizer(new OptimizerData(plan, new TypeChecker()));
    o.run((AbstractTopDownRule) rule("RuleAssignJoinImplementationsMR"));
    o.run((AbstractTopDownRule) rule("RuleIntroduceMapReduce"));
    o.run((AbstractBottomUpRule) rule("RuleTranslateIntoMapReduce"));
    o.run((AbstractTopDownRule) rule("RuleInsertCombiners"));
    o.run(new RuleAnnotateExpressionsWithId());
    o.run((AbstractTopDownRule) rule("RuleFinalizeMapReduce"));
    return o.getPlan();
  }

  private static Object rule(String name) {
    try {
      return Class.forName(RULES + name).getConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  public void run(AbstractTopDownRule rule) throws XQueryException {
    int passes = 0;
    do {
      changed = false;
      data.setExpression(pre(rule, data.getExpression(), true));
    } while (changed && !rule.isRunOnce() && ++passes < MAX_PASSES);
  }

  public void run(AbstractBottomUpRule rule) throws XQueryException {
    int passes = 0;
    do {
      changed = false;
      data.setExpression(post(rule, data.getExpression(), true));
    } while (changed && ++passes < MAX_PASSES);
  }

  private Expression pre(AbstractTopDownRule rule, Expression e, boolean root) throws XQueryException {
    Expression r = rule.rewritePre(data, e);
    e = result(rule.passed, r, e, root);
    List<Expression> children = e.getChildren();
    for (int i = 0; i < children.size(); i++) {
      Expression c = pre(rule, children.get(i), false);
      if (c != children.get(i)) {
        e.replaceDescendant(children.get(i), c);
      }
    }
    return e;
  }

  private Expression post(AbstractBottomUpRule rule, Expression e, boolean root) throws XQueryException {
    List<Expression> children = e.getChildren();
    for (int i = 0; i < children.size(); i++) {
      Expression c = post(rule, children.get(i), false);
      if (c != children.get(i)) {
        e.replaceDescendant(children.get(i), c);
      }
    }
    Expression r = rule.rewritePost(data, e);
    return result(rule.passed, r, e, root);
  }

  /** What stands for e after a rule returned r for it: r if the rule passed with a replacement. */
  private Expression result(boolean passed, Expression r, Expression e, boolean root) {
    if (passed) {
      changed = true;
      if (r != null && r != e) {
        e = r;
        if (root) {
          data.setExpression(e);
        }
      }
    }
    return e;
  }
}
