// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

/** Visits a plan; by default every node visits its children. */
public class ExpressionVisitor {
  public ExpressionVisitor() {
  }

  public void visitExpression(Expression e) {
    for (Expression c : e.getChildren()) {
      c.accept(this);
    }
  }

  public void visitMapReduceExpression(MapReduceExpression e) {
    visitExpression(e);
  }
}
