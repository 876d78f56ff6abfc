// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.rewriting.framework;

import oracle.xml.xquery.compiler.Expression;
import oracle.xml.xquery.exceptions.XQueryException;

/** A rule applied to each node before its children (see Optimizer). */
public abstract class AbstractTopDownRule {
  boolean passed;

  protected AbstractTopDownRule() {
  }

  public abstract Expression rewritePre(OptimizerData data, Expression expr) throws XQueryException;

  /** True: one pass over the plan; false: passes until one changes nothing. */
  public boolean isRunOnce() {
    return false;
  }

  /** The rule applied (code tells how); result replaces the expression, null: changed in place. */
  protected Expression pass(int code, Expression result) {
    passed = true;
    return result;
  }

  /** The rule did not apply (code tells why); the expression stays. */
  protected Expression fail(int code) {
    passed = false;
    return null;
  }
}
