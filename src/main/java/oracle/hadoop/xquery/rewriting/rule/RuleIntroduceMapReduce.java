package oracle.hadoop.xquery.rewriting.rule;

import java.util.List;

import oracle.hadoop.xquery.operators.OXHImplementationDetails;
import oracle.hadoop.xquery.operators.OXHOperatorKind;
import oracle.xml.xquery.compiler.CompilerTools;
import oracle.xml.xquery.compiler.Expression;
import oracle.xml.xquery.compiler.FirstOrderExpression;
import oracle.xml.xquery.compiler.ForLetVariable;
import oracle.xml.xquery.compiler.MapReduceExpression;
import oracle.xml.xquery.compiler.VariableRef;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.rewriting.framework.AbstractTopDownRule;
import oracle.xml.xquery.rewriting.framework.OptimizerData;
import oracle.xml.xquery.xdbc.Context;

/**
 * First Map-Reduce rule: wraps every call of an OXH collection function into
 * a map-only MapReduceExpression that returns the items of the collection:
 * <pre>{@code
 *   <#collection#call#>  ==>  '+'(for $s in <#collection#call#> return $s)
 * }</pre>
 * Such a Map-Reduce source is what RuleTranslateIntoMapReduce expects as the
 * input of a map, group-by or join. It is not a job of its own: the job that
 * reads it takes its input from the collection function.
 */
public final class RuleIntroduceMapReduce extends AbstractTopDownRule {

    /**
     * Marks a collection call that is already wrapped, so that it is not
     * wrapped again when the rule meets it inside its wrapper.
     */
    private static final String WRAPPED = "mrSource";

    @Override
    public Expression rewritePre(OptimizerData data, Expression expr) {
        if (!isCollectionCall(expr) || expr.getAnnotation(WRAPPED) != null)
            return fail(0);

        expr.replaceAnnotation(WRAPPED, Boolean.TRUE);

        Context ctx = expr.getContext();
        XQuerySourceLocation loc = expr.getSourceLocation();

        ForLetVariable var = new ForLetVariable(ctx, expr, '\0');
        var.setSourceLocation(loc);

        MapReduceExpression mre =
            new MapReduceExpression(ctx, var, var.createRef(ctx, loc));
        mre.setSourceLocation(loc);

        return pass(1, mre);
    }

    /**
     * Applied in a single pass.
     */
    @Override
    public boolean isRunOnce() {
        return true;
    }

    /**
     * Returns true for a Map-Reduce source: a collection call, or the
     * map-only MapReduceExpression this rule wraps around it.
     */
    static boolean isMapReduceSource(Expression expr) {
        if (expr.getExpressionKind() != '+')
            return isCollectionCall(expr);

        MapReduceExpression mre = (MapReduceExpression) expr;
        if (mre.hasReduce())
            return false;

        List<MapReduceExpression.MapClause> clauses =
            mre.getMapClauses();
        if (clauses.size() != 1)
            return false;

        MapReduceExpression.MapClause clause = clauses.get(0);
        ForLetVariable var = clause.getVariable();
        return isCollectionCall(var.getSequence())
            && CompilerTools.isVariableRef(clause.getFunction(), var);
    }

    /**
     * Returns the first expression of the subtree (in pre-order) that
     * produces Map-Reduce data: a collection call or any MapReduceExpression;
     * null if there is none. Variable references are not followed.
     */
    static Expression findMapReduceSource(Expression expr, OptimizerData data) {
        if (expr == null || expr instanceof VariableRef)
            return null;

        if (expr.getExpressionKind() == '+' || isCollectionCall(expr))
            return expr;

        // The sequence a variable is bound to may not be among its children.
        if (expr instanceof ForLetVariable) {
            Expression found =
                findMapReduceSource(((ForLetVariable) expr).getSequence(), data);
            if (found != null)
                return found;
        }

        List<Expression> children = expr.getChildren();
        if (children != null) {
            for (Expression child : children) {
                Expression found = findMapReduceSource(child, data);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static boolean isCollectionCall(Expression expr) {
        return expr.getExpressionKind() == '\u0002'
            && OXHImplementationDetails.getKind(
                   ((FirstOrderExpression) expr).getOperator())
               == OXHOperatorKind.COLLECTION;
    }
}
