// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.xdbc.Context;

/** A node of the compiled query plan; getExpressionKind() tells which (a char code). */
public abstract class Expression {
  private Context context;
  private XQuerySourceLocation sourceLocation;
  private Map<String, Object> annotations;

  protected Expression() {
  }

  protected Expression(Context context) {
    this.context = context;
  }

  public abstract char getExpressionKind();

  public Context getContext() {
    return context;
  }

  public XQuerySourceLocation getSourceLocation() {
    return sourceLocation;
  }

  public void setSourceLocation(XQuerySourceLocation loc) {
    this.sourceLocation = loc;
  }

  public List<Expression> getChildren() {
    return null;
  }

  public Expression copy() {
    return null;
  }

  public Expression copy(Substitution s) {
    return null;
  }

  public Expression fullCopy(Substitution s) {
    return null;
  }

  public void replaceDescendant(Expression oldExpr, Expression newExpr) {
  }

  public Object getAnnotation(String name) {
    return annotations == null ? null : annotations.get(name);
  }

  public void replaceAnnotation(String name, Object value) {
    if (annotations == null) {
      annotations = new HashMap<>();
    }
    annotations.put(name, value);
  }

  public void accept(ExpressionVisitor v) {
  }

  public int computeOccurences(Variable v, int max) {
    return 0;
  }
}
