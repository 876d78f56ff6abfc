// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.xdbc.Context;

/**
 * A node of the compiled query plan; getExpressionKind() tells which (a char code). A node's
 * children are the expressions it evaluates, in order; a variable is the child of the expression
 * that binds it, and its sequence is the variable's child.
 */
public abstract class Expression {
  private Context context;
  private XQuerySourceLocation sourceLocation;
  private Map<String, Object> annotations;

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

  /** A new list of the children (empty for a leaf). */
  public List<Expression> getChildren() {
    return new ArrayList<>();
  }

  /** Replaces the i-th child of getChildren(). */
  protected void setChild(int i, Expression e) {
    throw new IndexOutOfBoundsException(String.valueOf(i));
  }

  /** A label of this node alone, for plan texts and checksums; variables are named by the printer. */
  protected String label() {
    return getClass().getSimpleName();
  }

  /** A deep copy of this node alone, its children copied with s (variables bound here are renewed). */
  protected abstract Expression copyNode(Substitution s);

  public Expression copy() {
    return copy(new Substitution());
  }

  /**
   * A deep copy in which a reference to a variable of s becomes a reference to its replacement
   * variable, or a copy of its replacement expression.
   */
  public Expression copy(Substitution s) {
    Expression c = copyNode(s);
    c.sourceLocation = sourceLocation;
    return c;
  }

  public Expression fullCopy(Substitution s) {
    return copy(s == null ? new Substitution() : s);
  }

  /** Replaces oldExpr, wherever it is below this node, by newExpr. */
  public void replaceDescendant(Expression oldExpr, Expression newExpr) {
    List<Expression> children = getChildren();
    for (int i = 0; i < children.size(); i++) {
      if (children.get(i) == oldExpr) {
        setChild(i, newExpr);
      } else {
        children.get(i).replaceDescendant(oldExpr, newExpr);
      }
    }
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
    v.visitExpression(this);
  }

  /** The number of references to v below this node, counting stops at max. */
  public int computeOccurences(Variable v, int max) {
    int n = 0;
    for (Expression c : getChildren()) {
      if (n >= max) {
        break;
      }
      n += c.computeOccurences(v, max - n);
    }
    return n;
  }

  /** The plan text below this node (see CompilerTools.checksumExprPrepare). */
  @Override
  public String toString() {
    return CompilerTools.checksumExprPrepare(this);
  }
}
