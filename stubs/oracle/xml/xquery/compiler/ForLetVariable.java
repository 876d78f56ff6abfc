// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import oracle.xml.xquery.xdbc.Context;

/** A for (kind 0: each item of the sequence in turn) or let (kind 1: the whole sequence) variable. */
public class ForLetVariable extends Variable {
  private Expression sequence;
  private final char kind;
  private boolean forAllowsEmpty;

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

  @Override
  public List<Expression> getChildren() {
    return new ArrayList<>(Arrays.asList(sequence));
  }

  @Override
  protected void setChild(int i, Expression e) {
    if (i != 0) {
      super.setChild(i, e);
    }
    sequence = e;
  }

  @Override
  protected String label() {
    return kind == '\0' ? (forAllowsEmpty ? "for-allowing-empty" : "for") : "let";
  }

  @Override
  protected Variable copyVariable(Substitution s) {
    ForLetVariable v = new ForLetVariable(getContext(), sequence.copy(s), kind);
    v.forAllowsEmpty = forAllowsEmpty;
    return v;
  }
}
