// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.xdbc.Context;

public class InternalVariable extends Variable {
  private final XQueryType type;
  private final char kind;

  /** A variable made by the compiler (kind 13), of the given type. */
  public InternalVariable(Context ctx, XQueryType type, char kind) {
    super(ctx);
    this.type = type;
    this.kind = kind;
  }

  public XQueryType getType() {
    return type;
  }

  public char getVariableKind() {
    return kind;
  }
}
