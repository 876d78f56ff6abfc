// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.xdbc.Context;

/** A variable made by the compiler (kind 13), bound to a whole sequence of the given type. */
public class InternalVariable extends Variable {
  private final XQueryType type;
  private final char kind;

  public InternalVariable(Context ctx, XQueryType type, char kind) {
    super(ctx);
    this.type = type;
    this.kind = kind;
  }

  public XQueryType getType() {
    return type;
  }

  @Override
  protected String label() {
    return "internal";
  }

  @Override
  protected Variable copyVariable(Substitution s) {
    return new InternalVariable(getContext(), type, kind);
  }
}
