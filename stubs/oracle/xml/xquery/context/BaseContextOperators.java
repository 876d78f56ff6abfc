// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.context;

import java.util.Arrays;
import oracle.xml.xquery.operators.BaseOperator;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.util.Namespace;

/** The built-in operators that the rewriting rules look for or create, compared by identity. */
public final class BaseContextOperators {
  private static final Namespace FN = new Namespace("fn", "http://www.w3.org/2005/xpath-functions");
  private static final Namespace OP = new Namespace("op", "http://www.w3.org/2005/xpath-functions/op");
  private static final Namespace INTERNAL = new Namespace("ora-int", "http://xmlns.oracle.com/xdk/xquery/internal");

  public static final Operator AND = op(OP, "and", XQueryType.BOOLEAN, XQueryType.BOOLEAN, XQueryType.BOOLEAN);
  public static final Operator AVG = op(FN, "avg", XQueryType.ANYATOMICTYPE_QUES, XQueryType.ANYATOMICTYPE_STAR);
  public static final Operator CONCATENATE = op(OP, "concatenate", XQueryType.ITEM_STAR, XQueryType.ITEM_STAR, XQueryType.ITEM_STAR);
  public static final Operator COUNT = op(FN, "count", XQueryType.INTEGER, XQueryType.ITEM_STAR);
  public static final Operator EMPTY = op(FN, "empty", XQueryType.BOOLEAN, XQueryType.ITEM_STAR);
  public static final Operator EXISTS = op(FN, "exists", XQueryType.BOOLEAN, XQueryType.ITEM_STAR);
  public static final Operator GENERATE_KEY = op(INTERNAL, "generate-key", XQueryType.ANYATOMICTYPE);
  public static final Operator GENERIC_DIVIDE = op(OP, "divide", XQueryType.ANYATOMICTYPE_QUES, XQueryType.ANYATOMICTYPE_QUES, XQueryType.ANYATOMICTYPE_QUES);
  public static final Operator INTEGER_EQ = op(OP, "integer-equal", XQueryType.BOOLEAN, XQueryType.INTEGER, XQueryType.INTEGER);
  public static final Operator MAX = op(FN, "max", XQueryType.ANYATOMICTYPE_QUES, XQueryType.ANYATOMICTYPE_STAR);
  public static final Operator MIN = op(FN, "min", XQueryType.ANYATOMICTYPE_QUES, XQueryType.ANYATOMICTYPE_STAR);
  public static final Operator SUM = op(FN, "sum", XQueryType.ANYATOMICTYPE, XQueryType.ANYATOMICTYPE_STAR);
  public static final Operator TRUE = op(FN, "true", XQueryType.BOOLEAN);

  private static Operator op(Namespace ns, String name, XQueryType result, XQueryType... params) {
    return new BaseOperator(ns.createQName(name), new Signature(Arrays.asList(params), result), null);
  }
}
