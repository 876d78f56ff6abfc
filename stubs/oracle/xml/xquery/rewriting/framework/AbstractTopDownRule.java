// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.rewriting.framework;

import oracle.xml.xquery.compiler.Expression;
import oracle.xml.xquery.exceptions.XQueryException;

public abstract class AbstractTopDownRule {
  protected AbstractTopDownRule() {
  }

  public abstract Expression rewritePre(OptimizerData data, Expression expr) throws XQueryException;

  public boolean isRunOnce() {
    return false;
  }

  /** The rule applied (code tells how); result replaces the expression. */
  protected Expression pass(int code, Expression result) {
    return result;
  }

  /** The rule did not apply (code tells why); the expression stays. */
  protected Expression fail(int code) {
    return null;
  }
}
