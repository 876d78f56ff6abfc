// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.xdbc.Context;

/** A variable; it is a child of the expression binding it, and VariableRefs point to it. */
public abstract class Variable extends Expression {
  protected Variable(Context context) {
    super(context);
  }

  public char getExpressionKind() {
    return '\u0009';
  }

  public VariableRef createRef(Context ctx) {
    return new VariableRef(ctx, this);
  }

  public VariableRef createRef(Context ctx, XQuerySourceLocation loc) {
    VariableRef ref = new VariableRef(ctx, this);
    ref.setSourceLocation(loc);
    return ref;
  }

  /** Copies this variable with s and maps this one to the copy in s. */
  @Override
  protected final Expression copyNode(Substitution s) {
    Variable v = copyVariable(s);
    s.put(this, v);
    return v;
  }

  protected abstract Variable copyVariable(Substitution s);
}
