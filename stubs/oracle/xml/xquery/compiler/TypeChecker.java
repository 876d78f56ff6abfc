// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.types.PolymorphicFunctions;
import oracle.xml.xquery.types.XQueryType;

/** Static types of plan nodes: declared types of calls and variables, item()* where unknown. */
public class TypeChecker {
  public XQueryType returnType(Expression e) {
    if (e instanceof VariableRef) {
      return returnType(((VariableRef) e).getVariable());
    }
    if (e instanceof InternalVariable) {
      return ((InternalVariable) e).getType();
    }
    if (e instanceof GroupVariable) {
      return XQueryType.starOf(returnType(((GroupVariable) e).getGroupedVariable()));
    }
    if (e instanceof ForLetVariable) {
      ForLetVariable v = (ForLetVariable) e;
      XQueryType t = returnType(v.getSequence());
      return v.getVariableKind() == '\u0001' || t == null ? t : XQueryType.of(t.primeType(), 1);
    }
    if (e instanceof FirstOrderExpression) {
      FirstOrderExpression f = (FirstOrderExpression) e;
      Operator op = f.getOperator();
      PolymorphicFunctions.TypeCheckInterface tc = op.getTypecheckingInformation();
      if (tc != null) {
        return tc.returnType(f, false);
      }
      return op.getSignature() == null ? XQueryType.ITEM_STAR : op.getSignature().getOutputType();
    }
    if (e instanceof ConstantExpression) {
      return XQueryType.ANYATOMICTYPE;
    }
    if (e instanceof MapReduceExpression && ((MapReduceExpression) e).isSourceWrapper()) {
      return returnType(((MapReduceExpression) e).getMapClauses().get(0).getVariable().getSequence());
    }
    return XQueryType.ITEM_STAR;
  }
}
