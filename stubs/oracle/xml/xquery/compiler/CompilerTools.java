// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.operators.ExternalImplementationDetails;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.rewriting.framework.OptimizerData;
import oracle.xml.xquery.tokens.IntegerToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;

public final class CompilerTools {
  public static Expression buildGetFieldValueExpression(Context ctx, IntegerToken index, Expression tuple) {
    return null;
  }

  public static Expression buildGetFieldValueExpression(Context ctx, int index, Expression tuple) {
    return null;
  }

  public static Expression buildStreamTuple(Context ctx, XQuerySourceLocation loc, Expression... fields) {
    return null;
  }

  public static Expression buildBinaryOpExpr(Context ctx, Expression left, Operator op, Expression right) {
    return null;
  }

  public static Expression generateEmptySeqExpr(Context ctx) {
    return null;
  }

  public static String checksumExprPrepare(Expression e) {
    return null;
  }

  public static byte[] checksumExpr(String prepared) {
    return null;
  }

  public static Expression findExpressionByAnnotation(Expression root, String name, OptimizerData data) {
    return null;
  }

  public static ExternalImplementationDetails getImplDetailsIfExternalFn(Operator op) {
    return null;
  }

  public static Operator getOperatorIfFirstOrderExpr(Expression e) {
    return null;
  }

  public static boolean isVariableRef(Expression e, Variable v) {
    return false;
  }

  public static Token getFieldValueIndex(Expression e, Variable v) {
    return null;
  }
}
