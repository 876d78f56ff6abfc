// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.operators.BaseOperator;
import oracle.xml.xquery.operators.ExternalImplementationDetails;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.operators.Routine;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.rewriting.framework.OptimizerData;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.IntegerToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.util.Namespace;
import oracle.xml.xquery.xdbc.Context;

/** Plan building and inspection helpers for rules, and the plan text and checksum. */
public final class CompilerTools {
  /** [f1, f2, ...]: a tuple streamed as begin-tuple, the fields separated, end-tuple. */
  public static final Operator TUPLE = internal("tuple", XQueryType.ANYTUPLE);
  /** field(tuple, i): the i-th (0-based) field of a tuple. */
  public static final Operator FIELD = internal("field", XQueryType.ITEM_STAR);
  /** (): the empty sequence. */
  public static final Operator EMPTY = internal("empty-sequence", XQueryType.EMPTY_SEQ);
  /** grouping-key(e): the atomized items of e, xs:untypedAtomic cast to xs:string (a group-by key). */
  public static final Operator GROUPING_KEY = internal("grouping-key", XQueryType.ANYATOMICTYPE_STAR);

  private static Operator internal(String name, XQueryType type) {
    return new BaseOperator(Namespace.XDK_XQUERY.createQName(name),
                            new Signature(Collections.<XQueryType>emptyList(), type), null);
  }

  public static Expression buildGetFieldValueExpression(Context ctx, IntegerToken index, Expression tuple) {
    Expression e = new FirstOrderExpression(ctx, FIELD, new Expression[] {tuple, new ConstantExpression(ctx, index)});
    e.setSourceLocation(tuple.getSourceLocation());
    return e;
  }

  public static Expression buildGetFieldValueExpression(Context ctx, int index, Expression tuple) {
    return buildGetFieldValueExpression(ctx, BasicTokenFactory.INSTANCE.createInteger(index), tuple);
  }

  public static Expression buildStreamTuple(Context ctx, XQuerySourceLocation loc, Expression... fields) {
    Expression e = new FirstOrderExpression(ctx, TUPLE, fields);
    e.setSourceLocation(loc);
    return e;
  }

  public static Expression buildBinaryOpExpr(Context ctx, Expression left, Operator op, Expression right) {
    Expression e = new FirstOrderExpression(ctx, op, new Expression[] {left, right});
    e.setSourceLocation(left.getSourceLocation());
    return e;
  }

  public static Expression generateEmptySeqExpr(Context ctx) {
    return new FirstOrderExpression(ctx, EMPTY, new Expression[0]);
  }

  /**
   * The plan as text: each node's label, its children in parentheses; variables are named $1,
   * $2, ... in the order the text meets them, so equal plans give equal texts.
   */
  public static String checksumExprPrepare(Expression e) {
    StringBuilder sb = new StringBuilder();
    print(e, sb, new IdentityHashMap<Variable, Integer>());
    return sb.toString();
  }

  private static void print(Expression e, StringBuilder sb, Map<Variable, Integer> names) {
    if (e instanceof VariableRef) {
      sb.append(name(((VariableRef) e).getVariable(), names));
      return;
    }
    sb.append(e.label());
    if (e instanceof Variable) {
      sb.append(' ').append(name((Variable) e, names));
    }
    String sep = "(";
    for (Expression c : e.getChildren()) {
      sb.append(sep);
      print(c, sb, names);
      sep = ", ";
    }
    if (!sep.equals("(")) {
      sb.append(')');
    }
  }

  private static String name(Variable v, Map<Variable, Integer> names) {
    Integer n = names.get(v);
    if (n == null) {
      n = names.size() + 1;
      names.put(v, n);
    }
    return "$" + n;
  }

  /** The SHA-256 digest of the plan text. */
  public static byte[] checksumExpr(String prepared) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(prepared.getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The first node (pre-order) carrying the annotation, or null. */
  public static Expression findExpressionByAnnotation(Expression root, String name, OptimizerData data) {
    if (root.getAnnotation(name) != null) {
      return root;
    }
    for (Expression c : root.getChildren()) {
      Expression found = findExpressionByAnnotation(c, name, data);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  public static ExternalImplementationDetails getImplDetailsIfExternalFn(Operator op) {
    return op instanceof Routine ? ((Routine) op).getImplementation() : null;
  }

  public static Operator getOperatorIfFirstOrderExpr(Expression e) {
    return e.getExpressionKind() == '\u0002' ? ((FirstOrderExpression) e).getOperator() : null;
  }

  public static boolean isVariableRef(Expression e, Variable v) {
    return e instanceof VariableRef && ((VariableRef) e).getVariable() == v;
  }

  /** For field($v, i) with a constant i, the index token; otherwise null. */
  public static Token getFieldValueIndex(Expression e, Variable v) {
    if (getOperatorIfFirstOrderExpr(e) != FIELD) {
      return null;
    }
    FirstOrderExpression f = (FirstOrderExpression) e;
    Expression index = f.getArguments().get(1);
    return isVariableRef(f.getArguments().get(0), v) && index instanceof ConstantExpression
      ? ((ConstantExpression) index).getValue() : null;
  }
}
