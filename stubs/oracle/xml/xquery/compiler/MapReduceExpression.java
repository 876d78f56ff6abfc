// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import oracle.xml.xquery.xdbc.Context;

/**
 * A MapReduce job: map clauses (one per input), and optionally a reduce and a combine clause. Its
 * children are, per map clause, the variable (whose child is the input) and the function, then the
 * reduce clause's key and value variables and function, then the combine clause's.
 */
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

  /**
   * True for the trivial map of a raw input (a collection call): one clause returning its own
   * variable, no reduce. It is not a job: the job reading it takes its input from the call.
   */
  public boolean isSourceWrapper() {
    if (hasReduce() || mapClauses.size() != 1) {
      return false;
    }
    MapClause c = mapClauses.get(0);
    return CompilerTools.isVariableRef(c.getFunction(), c.getVariable())
      && c.getVariable().getSequence().getExpressionKind() != '+';
  }

  /** A source wrapper is visited as a plain expression, a job as a MapReduceExpression. */
  @Override
  public void accept(ExpressionVisitor v) {
    if (isSourceWrapper()) {
      v.visitExpression(this);
    } else {
      v.visitMapReduceExpression(this);
    }
  }

  @Override
  public List<Expression> getChildren() {
    List<Expression> l = new ArrayList<>();
    for (MapClause c : mapClauses) {
      l.add(c.getVariable());
      l.add(c.getFunction());
    }
    for (ReduceClause r : new ReduceClause[] {reduceClause, combineClause}) {
      if (r != null) {
        l.add(r.getVariableK());
        l.add(r.getVariableV());
        l.add(r.getFunction());
      }
    }
    return l;
  }

  @Override
  protected void setChild(int i, Expression e) {
    if (i < 2 * mapClauses.size()) {
      if (i % 2 == 0) {
        super.setChild(i, e);
      }
      mapClauses.get(i / 2).setFunction(e);
      return;
    }
    i -= 2 * mapClauses.size();
    ReduceClause r = reduceClause == null || i >= 3 ? combineClause : reduceClause;
    if (i % 3 != 2 || r == null) {
      super.setChild(i, e);
    }
    r.function = e;
  }

  @Override
  protected String label() {
    return "map-reduce clauses=" + mapClauses.size() + " keys=" + reduceKeyCount + " fd=" + reduceFDCount
      + (hasReduce() ? " reduce" : "") + (hasCombine() ? " combine" : "");
  }

  @Override
  protected Expression copyNode(Substitution s) {
    List<MapClause> clauses = new ArrayList<>();
    for (MapClause c : mapClauses) {
      ForLetVariable v = (ForLetVariable) c.getVariable().copy(s);
      clauses.add(new MapClause(v, c.getFunction().copy(s)));
    }
    MapReduceExpression m = new MapReduceExpression(getContext(), clauses, copy(reduceClause, s), reduceKeyCount, reduceFDCount);
    m.setCombineClause(copy(combineClause, s));
    return m;
  }

  private static ReduceClause copy(ReduceClause r, Substitution s) {
    if (r == null) {
      return null;
    }
    InternalVariable k = (InternalVariable) r.getVariableK().copy(s);
    InternalVariable v = (InternalVariable) r.getVariableV().copy(s);
    return new ReduceClause(k, v, r.getFunction().copy(s));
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
    private Expression function;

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
