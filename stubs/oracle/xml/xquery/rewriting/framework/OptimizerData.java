// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.rewriting.framework;

import oracle.xml.xquery.compiler.Expression;
import oracle.xml.xquery.compiler.TypeChecker;

/** What a rule sees: the root of the plan being optimized (kept current) and the type checker. */
public class OptimizerData {
  private Expression expression;
  private final TypeChecker typeChecker;

  public OptimizerData(Expression expression, TypeChecker typeChecker) {
    this.expression = expression;
    this.typeChecker = typeChecker;
  }

  public Expression getExpression() {
    return expression;
  }

  void setExpression(Expression root) {
    this.expression = root;
  }

  public TypeChecker getTypeChecker() {
    return typeChecker;
  }
}
