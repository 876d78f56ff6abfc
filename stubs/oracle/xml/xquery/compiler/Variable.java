// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.xdbc.Context;

public abstract class Variable extends Expression {
  protected Variable() {
  }

  protected Variable(Context context) {
    super(context);
  }

  public char getExpressionKind() {
    return '\u0009';
  }

  public VariableRef createRef(Context ctx) {
    return null;
  }

  public VariableRef createRef(Context ctx, XQuerySourceLocation loc) {
    return null;
  }
}
