// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oracle.xml.xquery.exceptions.XQueryDynamicException;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQueryStaticException;
import oracle.xml.xquery.iterators.FirstOrderIterator;
import oracle.xml.xquery.iterators.FunctionIterator;
import oracle.xml.xquery.iterators.GenericIterator;
import oracle.xml.xquery.operators.BaseOperator;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.operators.Routine;
import oracle.xml.xquery.operators.TokenIteratorBindingFactory;
import oracle.xml.xquery.rewriting.rule.RuleAnnotateExpressionsWithId;
import oracle.xml.xquery.runtime.core.ConstantIterator;
import oracle.xml.xquery.runtime.core.RTVariableBinder;
import oracle.xml.xquery.runtime.node.Data;
import oracle.xml.xquery.runtime.strings.StringValue;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.runtime.util.TokenBuffer;
import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.BooleanToken;
import oracle.xml.xquery.tokens.IntegerToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.types.XQueryUpdateType;
import oracle.xml.xquery.xdbc.ConnectionMode;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/**
 * Turns an optimized plan, a MapReduceExpression, into iterators. On the master the plan becomes
 * the product's MRMasterIterator over its inputs; in a task, the mapper, reducer or combiner
 * iterator over variable binders reading the task's input, with the clause's function as the
 * return. The product's iterators are found by name: the engine does not depend on the product.
 */
public final class CodeGenerator {
  private static final String RUNTIME = "oracle.hadoop.xquery.runtime.";

  private final Context ec;
  private final Context sc;
  private final ConnectionMode mode;
  private final Map<Variable, RTVariableBinder> binders = new IdentityHashMap<>();

  /** ec is the dynamic (execution) context of the iterators, sc the static context. */
  public CodeGenerator(Context ec, Context sc, ConnectionMode mode) {
    this.ec = ec;
    this.sc = sc;
    this.mode = mode;
  }

  public TokenIterator generate(Expression plan) throws XQueryException {
    if (plan.getExpressionKind() != '+') {
      throw new IllegalStateException("not a MapReduce plan: " + plan);
    }
    MapReduceExpression mr = (MapReduceExpression) plan;
    switch (mode) {
    case MAPREDUCE_MASTER:
      return master(mr);
    case MAPREDUCE_MAPPER:
      return mapper(mr);
    case MAPREDUCE_REDUCER:
      return reducer(mr.getReduceClause());
    case MAPREDUCE_COMBINER:
      return reducer(mr.getCombineClause());
    default:
      throw new IllegalStateException(String.valueOf(mode));
    }
  }

  // ---------------------------------------------------------------- MapReduce

  /** One job: its inputs are the clauses' sources (a collection call, or the job of a nested plan). */
  private TokenIterator master(MapReduceExpression mr) throws XQueryException {
    List<MapReduceExpression.MapClause> clauses = mr.getMapClauses();
    TokenIterator[] inputs = new TokenIterator[clauses.size()];
    XQueryUpdateType mapType = XQueryUpdateType.NONE;
    Set<Operator> operators = new LinkedHashSet<>();
    for (int i = 0; i < inputs.length; i++) {
      Expression in = clauses.get(i).getVariable().getSequence();
      if (in instanceof MapReduceExpression && ((MapReduceExpression) in).isSourceWrapper()) {
        in = ((MapReduceExpression) in).getMapClauses().get(0).getVariable().getSequence();
      }
      inputs[i] = in instanceof MapReduceExpression ? master((MapReduceExpression) in) : generic(in);
      mapType = updateType(clauses.get(i).getFunction(), mapType, operators);
    }
    XQueryUpdateType reduceType = null;
    if (mr.hasReduce()) {
      reduceType = updateType(mr.getReduceClause().getFunction(), XQueryUpdateType.NONE, operators);
    }
    if (mr.hasCombine()) {
      updateType(mr.getCombineClause().getFunction(), XQueryUpdateType.NONE, operators);
    }
    Class<?>[] types = {Context.class, Context.class, TokenIterator[].class, XQueryUpdateType.class,
                        XQueryUpdateType.class, int.class, int.class, boolean.class, int[].class, Set.class};
    return (TokenIterator) create(RUNTIME + "MRMasterIterator", types, ec, sc, inputs, mapType, reduceType,
                                  mr.getReduceKeyCount(), mr.getReduceFDCount(), mr.hasCombine(),
                                  RuleAnnotateExpressionsWithId.getId(mr), operators);
  }

  /** The update types of the calls in e merged into type; the called operators go into operators. */
  private static XQueryUpdateType updateType(Expression e, XQueryUpdateType type, Set<Operator> operators) {
    Operator op = CompilerTools.getOperatorIfFirstOrderExpr(e);
    if (op != null) {
      operators.add(op);
      if (op.getUpdateType() != null) {
        type = XQueryUpdateType.union(type, op.getUpdateType());
      }
    }
    for (Expression c : e.getChildren()) {
      type = updateType(c, type, operators);
    }
    return type;
  }

  private TokenIterator mapper(MapReduceExpression mr) throws XQueryException {
    List<MapReduceExpression.MapClause> clauses = mr.getMapClauses();
    RTVariableBinder[] mapBinders = new RTVariableBinder[clauses.size()];
    TokenIterator[] returns = new TokenIterator[clauses.size()];
    for (int i = 0; i < returns.length; i++) {
      TokenIterator input = (TokenIterator) call(RUNTIME + "MRMapperIterator", "codeGenInput");
      mapBinders[i] = bind(clauses.get(i).getVariable(), input, false);
      returns[i] = generic(clauses.get(i).getFunction());
    }
    Class<?>[] types = {Context.class, Context.class, RTVariableBinder[].class, TokenIterator[].class};
    return (TokenIterator) create(RUNTIME + "MRMapperIterator", types, ec, sc, mapBinders, returns);
  }

  private TokenIterator reducer(MapReduceExpression.ReduceClause clause) throws XQueryException {
    String reducer = RUNTIME + "MRReducerIterator";
    RTVariableBinder k = bind(clause.getVariableK(), (TokenIterator) call(reducer, "codeGenInputK"), true);
    RTVariableBinder v = bind(clause.getVariableV(), (TokenIterator) call(reducer, "codeGenInputV"), true);
    Class<?>[] types = {Context.class, Context.class, RTVariableBinder.class, RTVariableBinder.class, TokenIterator.class};
    return (TokenIterator) create(reducer, types, ec, sc, k, v, generic(clause.getFunction()));
  }

  private RTVariableBinder bind(Variable v, TokenIterator input, boolean wholeSequence) {
    RTVariableBinder b = new RTVariableBinder(ec, sc, input, wholeSequence);
    binders.put(v, b);
    return b;
  }

  // ---------------------------------------------------------------- expressions

  /** The iterator of a constant, a variable reference or a call. */
  private TokenIterator generic(Expression e) throws XQueryException {
    if (e instanceof ConstantExpression) {
      return new ConstantIterator(ec, sc, ((ConstantExpression) e).getValue());
    }
    if (e instanceof VariableRef) {
      RTVariableBinder b = binders.get(((VariableRef) e).getVariable());
      if (b == null) {
        throw new IllegalStateException("variable not bound here: " + e);
      }
      return b.createRef(ec, sc);
    }
    if (e instanceof FirstOrderExpression) {
      return call((FirstOrderExpression) e);
    }
    throw new IllegalStateException("no code for " + e);
  }

  private TokenIterator call(FirstOrderExpression e) throws XQueryException {
    List<Expression> args = e.getArguments();
    TokenIterator[] iters = new TokenIterator[args.size()];
    for (int i = 0; i < iters.length; i++) {
      iters[i] = generic(args.get(i));
    }
    Operator op = e.getOperator();
    TokenIterator it;
    if (op == CompilerTools.TUPLE) {
      return new TupleIterator(ec, sc, iters);
    } else if (op == CompilerTools.FIELD) {
      return new FieldIterator(ec, sc, iters[0], (int) ((IntegerToken) ((ConstantExpression) args.get(1)).getValue()).longValue());
    } else if (op == CompilerTools.EMPTY) {
      return new TokenBuffer().iterator();
    } else if (op == CompilerTools.GROUPING_KEY) {
      Data d = new Data(ec, sc, e.getSourceLocation());
      d.setProducer(iters[0]);
      return new KeyIterator(ec, sc, d);
    }
    for (int i = 0; i < iters.length && i < op.getArity(); i++) {
      XQueryType t = op.getSignature().getInputTypes().get(i);
      boolean many = XQueryType.of(t.primeType(), 3).isSubtypeOf(t);
      boolean empty = XQueryType.EMPTY_SEQ.isSubtypeOf(t);
      if (!many || !empty) {
        CardinalityIterator c = new CardinalityIterator(ec, sc, iters[i], many, empty, op + " argument " + (i + 1));
        c.setSourceLocation(e.getSourceLocation());
        iters[i] = c;
      }
    }
    if (op instanceof Routine && ((Routine) op).getImplementation().getBinding() != null) {
      TokenIteratorBindingFactory binding = ((Routine) op).getImplementation().getBinding();
      it = binding.getMethod() != null ? new JavaMethodIterator(ec, sc, iters, binding.getMethod())
        : (TokenIterator) create(binding.getImplClass(), null, ec, sc, iters);
    } else if (op instanceof BaseOperator && ((BaseOperator) op).getImplClassName() != null) {
      it = (TokenIterator) create(((BaseOperator) op).getImplClassName(), null, ec, sc, iters);
    } else {
      throw XQueryStaticException.UNSUPPORTED.create(e.getSourceLocation(), "the function " + op + " without an implementation");
    }
    if (it instanceof FirstOrderIterator) {
      ((FirstOrderIterator) it).setOperator(op);
    }
    if (it instanceof GenericIterator) {
      ((GenericIterator) it).setSourceLocation(e.getSourceLocation());
    }
    return it;
  }

  // ---------------------------------------------------------------- reflection

  /** Calls the public static method (Context, Context) of the named class with ec and sc. */
  private Object call(String className, String method) throws XQueryException {
    try {
      Method m = load(className).getMethod(method, Context.class, Context.class);
      return m.invoke(null, ec, sc);
    } catch (InvocationTargetException e) {
      throw rethrow(e);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A new instance of the named class; types null means the (Context, Context, TokenIterator[]) constructor. */
  private static Object create(String className, Class<?>[] types, Object... args) throws XQueryException {
    return create(load(className), types, args);
  }

  private static Object create(Class<?> c, Class<?>[] types, Object... args) throws XQueryException {
    try {
      Class<?>[] t = types != null ? types : new Class<?>[] {Context.class, Context.class, TokenIterator[].class};
      return c.getConstructor(t).newInstance(args);
    } catch (InvocationTargetException e) {
      throw rethrow(e);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(c.getName(), e);
    }
  }

  private static Class<?> load(String name) {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    try {
      return Class.forName(name, true, loader != null ? loader : CodeGenerator.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  private static XQueryException rethrow(InvocationTargetException e) {
    Throwable t = e.getCause();
    if (t instanceof XQueryException) {
      return (XQueryException) t;
    }
    if (t instanceof RuntimeException) {
      throw (RuntimeException) t;
    }
    if (t instanceof Error) {
      throw (Error) t;
    }
    throw new IllegalStateException(t);
  }

  // ---------------------------------------------------------------- runtime of internal operators
  // (FirstOrderIterator opens and closes the arguments)

  /** [f1, f2, ...]: begin-tuple, the fields' tokens separated by tuple separators, end-tuple. */
  static final class TupleIterator extends FirstOrderIterator {
    private int field;

    TupleIterator(Context ctx, Context sctx, TokenIterator[] fields) {
      super(ctx, sctx, fields);
    }

    @Override
    protected void init() {
      field = -1;
    }

    @Override
    protected Token fetchNext() throws XQueryException {
      if (field < 0) {
        field = 0;
        return BasicTokenFactory.INSTANCE.createBeginTuple();
      }
      while (field < m_subIters.length) {
        Token t = m_subIters[field].next();
        if (t != null) {
          return t;
        }
        if (++field < m_subIters.length) {
          return BasicTokenFactory.INSTANCE.createTupleSeparator();
        }
      }
      if (field == m_subIters.length) {
        field++;
        return BasicTokenFactory.INSTANCE.createEndTuple();
      }
      return null;
    }

    public TokenIterator clone(CloningContext cc) throws CloneNotSupportedException {
      TupleIterator c = new TupleIterator(cc.getContext(), m_staticContext, cc.getCloneFor(m_subIters));
      c.setFrom(this);
      return c;
    }
  }

  /** field(tuple, i): the tokens of the i-th field of the tuple (tuples nested in it are kept whole). */
  static final class FieldIterator extends FirstOrderIterator {
    private final int index;
    private int depth;
    private int field;

    FieldIterator(Context ctx, Context sctx, TokenIterator tuple, int index) {
      super(ctx, sctx, new TokenIterator[] {tuple});
      this.index = index;
    }

    @Override
    protected void init() {
      depth = 0;
      field = 0;
    }

    @Override
    protected Token fetchNext() throws XQueryException {
      for (Token t; (t = m_subIters[0].next()) != null;) {
        short kind = t.getKind();
        if (kind == 16388 && depth++ == 0) {
          continue;
        }
        if (kind == 8196 && --depth == 0) {
          return null;
        }
        if (kind == 2 && depth == 1) {
          field++;
        } else if (field == index && depth > 0) {
          return t;
        }
      }
      return null;
    }

    public TokenIterator clone(CloningContext cc) throws CloneNotSupportedException {
      FieldIterator c = new FieldIterator(cc.getContext(), m_staticContext, cc.getCloneFor(m_subIters[0]), index);
      c.setFrom(this);
      return c;
    }
  }

  /** A grouping key: the atomized items of the input, an xs:untypedAtomic cast to xs:string. */
  static final class KeyIterator extends FirstOrderIterator {
    KeyIterator(Context ctx, Context sctx, Data data) {
      super(ctx, sctx, new TokenIterator[] {data});
    }

    @Override
    protected Token fetchNext() throws XQueryException {
      Token t = m_subIters[0].next();
      return t == null || t.getKind() != Token.Kind.UNTYPED_ATOMIC ? t : BasicTokenFactory.INSTANCE.createString(StringValue.of(t));
    }

    public TokenIterator clone(CloningContext cc) throws CloneNotSupportedException {
      KeyIterator c = new KeyIterator(cc.getContext(), m_staticContext, (Data) cc.getCloneFor(m_subIters[0]));
      c.setFrom(this);
      return c;
    }
  }

  /** Passes its input on, raising XPTY0004 when it has more items or fewer than the parameter allows. */
  static final class CardinalityIterator extends FirstOrderIterator {
    private final boolean many;
    private final boolean empty;
    private final String what;
    private int items;
    private int depth;

    CardinalityIterator(Context ctx, Context sctx, TokenIterator input, boolean many, boolean empty, String what) {
      super(ctx, sctx, new TokenIterator[] {input});
      this.many = many;
      this.empty = empty;
      this.what = what;
    }

    @Override
    protected void init() {
      items = 0;
      depth = 0;
    }

    @Override
    protected Token fetchNext() throws XQueryException {
      Token t = m_subIters[0].next();
      if (t == null) {
        if (items == 0 && !empty) {
          throw XQueryDynamicException.TYPE_MISMATCH.create(m_sourceLoc, "an empty sequence as " + what);
        }
        return null;
      }
      if (depth == 0 && ++items > 1 && !many) {
        throw XQueryDynamicException.TYPE_MISMATCH.create(m_sourceLoc, "more than one item as " + what);
      }
      depth += Token.Kind.isBegin(t.getKind()) ? 1 : Token.Kind.isEnd(t) ? -1 : 0;
      return t;
    }

    public TokenIterator clone(CloningContext cc) throws CloneNotSupportedException {
      CardinalityIterator c = new CardinalityIterator(cc.getContext(), m_staticContext, cc.getCloneFor(m_subIters[0]), many, empty, what);
      c.setFrom(this);
      return c;
    }
  }

  /** A call of a static Java method: atomic arguments in, one atomic value (or none for null) out. */
  static final class JavaMethodIterator extends FunctionIterator {
    private final Method method;

    JavaMethodIterator(Context ctx, Context sctx, TokenIterator[] args, Method method) {
      super(ctx, sctx, args);
      this.method = method;
    }

    @Override
    protected Token execute() throws XQueryException {
      Class<?>[] types = method.getParameterTypes();
      Object[] values = new Object[types.length];
      for (int i = 0; i < types.length; i++) {
        Token t = m_subIters[i].next();
        values[i] = t == null ? null
          : types[i] == boolean.class || types[i] == Boolean.class ? (Object) ((BooleanToken) t).getBooleanValue()
          : types[i] == int.class || types[i] == Integer.class ? (Object) (int) ((IntegerToken) t).longValue()
          : types[i] == long.class || types[i] == Long.class ? (Object) ((IntegerToken) t).longValue()
          : ((AtomicToken) t).serialize();
      }
      Object r;
      try {
        r = method.invoke(null, values);
      } catch (InvocationTargetException e) {
        throw rethrow(e);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
      if (r instanceof Boolean) {
        return BasicTokenFactory.INSTANCE.createBoolean((Boolean) r);
      }
      if (r instanceof Number) {
        return BasicTokenFactory.INSTANCE.createInteger(((Number) r).longValue());
      }
      return r == null ? null : BasicTokenFactory.INSTANCE.createString(r.toString());
    }

    public TokenIterator clone(CloningContext cc) throws CloneNotSupportedException {
      JavaMethodIterator c = new JavaMethodIterator(cc.getContext(), m_staticContext, cc.getCloneFor(m_subIters), method);
      c.setFrom(this);
      return c;
    }
  }
}
