// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import oracle.xml.xquery.runtime.indexes.HashListMapFactory;
import oracle.xml.xquery.xdbc.Context;

/** Builds a hash index over the index side keyed by indexKey, probed with probeKey. */
public class CreateIndexExpression extends Expression {
  private final ForLetVariable indexSide;
  private final Expression indexKey;
  private final Expression probeKey;
  private final HashListMapFactory factory;

  public CreateIndexExpression(Context ctx, ForLetVariable indexSide, Expression indexKey, Expression probeKey, HashListMapFactory factory) {
    super(ctx);
    this.indexSide = indexSide;
    this.indexKey = indexKey;
    this.probeKey = probeKey;
    this.factory = factory;
  }

  public ForLetVariable getIndexSide() {
    return indexSide;
  }

  public Expression getIndexKey() {
    return indexKey;
  }

  public Expression getProbeKey() {
    return probeKey;
  }

  public HashListMapFactory getFactory() {
    return factory;
  }

  public char getExpressionKind() {
    return '\u0008';
  }
}
