// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import oracle.xml.xquery.xdbc.Context;

/** A MapReduce job: map clauses (one per input), and optionally a reduce and a combine clause. */
public class MapReduceExpression extends Expression {
  private final List<MapReduceExpression.MapClause> mapClauses;
  private MapReduceExpression.ReduceClause reduceClause;
  private MapReduceExpression.ReduceClause combineClause;
  private final int reduceKeyCount;
  private final int reduceFDCount;

  public MapReduceExpression(Context ctx, ForLetVariable var, Expression function) {
    this(ctx, Collections.singletonList(new MapClause(var, function)));
  }

  public MapReduceExpression(Context ctx, List<MapReduceExpression.MapClause> mapClauses) {
    this(ctx, mapClauses, null, 0, 0);
  }

  public MapReduceExpression(Context ctx, List<MapReduceExpression.MapClause> mapClauses, MapReduceExpression.ReduceClause reduce, int reduceKeyCount, int reduceFDCount) {
    super(ctx);
    this.mapClauses = new ArrayList<>(mapClauses);
    this.reduceClause = reduce;
    this.reduceKeyCount = reduceKeyCount;
    this.reduceFDCount = reduceFDCount;
  }

  public boolean hasReduce() {
    return reduceClause != null;
  }

  public boolean hasCombine() {
    return combineClause != null;
  }

  public MapReduceExpression.ReduceClause getCombineClause() {
    return combineClause;
  }

  public MapReduceExpression.ReduceClause getReduceClause() {
    return reduceClause;
  }

  public void setReduceClause(MapReduceExpression.ReduceClause rc) {
    this.reduceClause = rc;
  }

  public void setCombineClause(MapReduceExpression.ReduceClause rc) {
    this.combineClause = rc;
  }

  public List<MapReduceExpression.MapClause> getMapClauses() {
    return mapClauses;
  }

  public int getReduceKeyCount() {
    return reduceKeyCount;
  }

  public int getReduceFDCount() {
    return reduceFDCount;
  }

  public char getExpressionKind() {
    return '+';
  }

  public static class MapClause {
    private final ForLetVariable variable;
    private Expression function;

    public MapClause(ForLetVariable var, Expression function) {
      this.variable = var;
      this.function = function;
    }

    public ForLetVariable getVariable() {
      return variable;
    }

    public Expression getFunction() {
      return function;
    }

    public void setFunction(Expression e) {
      this.function = e;
    }
  }

  public static class ReduceClause {
    private final InternalVariable variableK;
    private final InternalVariable variableV;
    private final Expression function;

    /** Binds each key to k and its values to v, then evaluates function. */
    public ReduceClause(InternalVariable k, InternalVariable v, Expression function) {
      this.variableK = k;
      this.variableV = v;
      this.function = function;
    }

    public InternalVariable getVariableK() {
      return variableK;
    }

    public InternalVariable getVariableV() {
      return variableV;
    }

    public Expression getFunction() {
      return function;
    }
  }
}
