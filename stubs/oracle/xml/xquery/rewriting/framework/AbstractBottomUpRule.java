// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.rewriting.framework;

import oracle.xml.xquery.compiler.Expression;
import oracle.xml.xquery.exceptions.XQueryException;

/** A rule applied to each node after its children (see Optimizer). */
public abstract class AbstractBottomUpRule {
  boolean passed;

  protected AbstractBottomUpRule() {
  }

  public abstract Expression rewritePost(OptimizerData data, Expression expr) throws XQueryException;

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
