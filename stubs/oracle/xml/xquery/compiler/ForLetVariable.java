// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import oracle.xml.xquery.xdbc.Context;

public class ForLetVariable extends Variable {
  private final Expression sequence;
  private final char kind;
  private boolean forAllowsEmpty;

  /** A for (kind 0) or let (kind 1) variable bound to sequence. */
  public ForLetVariable(Context ctx, Expression sequence, char kind) {
    super(ctx);
    this.sequence = sequence;
    this.kind = kind;
  }

  public Expression getSequence() {
    return sequence;
  }

  public char getVariableKind() {
    return kind;
  }

  public boolean isForAllowsEmpty() {
    return forAllowsEmpty;
  }

  public void setForAllowsEmpty(boolean b) {
    this.forAllowsEmpty = b;
  }
}
