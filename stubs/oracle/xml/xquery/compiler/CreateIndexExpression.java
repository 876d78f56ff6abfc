// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import oracle.xml.xquery.runtime.indexes.HashListMapFactory;
import oracle.xml.xquery.xdbc.Context;

/** Builds a hash index over the index side keyed by indexKey, probed with probeKey. */
public class CreateIndexExpression extends Expression {
  private final ForLetVariable indexSide;
  private Expression indexKey;
  private Expression probeKey;
  private final HashListMapFactory factory;

  public CreateIndexExpression(Context ctx, ForLetVariable indexSide, Expression indexKey, Expression probeKey, HashListMapFactory factory) {
    super(ctx);
    this.indexSide = indexSide;
    this.indexKey = indexKey;
    this.probeKey = probeKey;
    this.factory = factory;
  }

  public char getExpressionKind() {
    return '\u0008';
  }

  @Override
  public List<Expression> getChildren() {
    return new ArrayList<>(Arrays.asList(indexSide, indexKey, probeKey));
  }

  @Override
  protected void setChild(int i, Expression e) {
    if (i == 1) {
      indexKey = e;
    } else if (i == 2) {
      probeKey = e;
    } else {
      super.setChild(i, e);
    }
  }

  @Override
  protected String label() {
    return "create-index";
  }

  @Override
  protected Expression copyNode(Substitution s) {
    ForLetVariable v = (ForLetVariable) indexSide.copy(s);
    return new CreateIndexExpression(getContext(), v, indexKey.copy(s), probeKey.copy(s), factory);
  }
}
