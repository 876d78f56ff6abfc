package oracle.hadoop.xquery.rewriting.rule;

import java.util.Arrays;

import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.exceptions.OXHMessages;
import oracle.hadoop.xquery.runtime.MRWorkerContext;
import oracle.xml.xquery.compiler.CompilerTools;
import oracle.xml.xquery.compiler.Expression;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.rewriting.framework.AbstractTopDownRule;
import oracle.xml.xquery.rewriting.framework.OptimizerData;
import oracle.xml.xquery.rewriting.rule.RuleAnnotateExpressionsWithId;
import oracle.xml.xquery.xdbc.ConnectionMode;

/**
 *
 * Performs final Map-Reduce plan validations and transformations
 *
 * 1) In Map-Reduce master mode checks that the top of the
 * plan has been translated into a Map-Reduce expression.
 *
 * 2) In Map-Reduce worker mode finds the subexpression to
 * execute by its identifier, checks that the plan being
 * executed is the same as the plan that was assembled on
 * the master and replaces the expression on top of the
 * plan with the expression that should be executed.
 *
 */
public final class RuleFinalizeMapReduce extends AbstractTopDownRule {

    //---------------------------------------------------------------
    //  Rewriting
    //---------------------------------------------------------------

    @Override
    public Expression rewritePre(OptimizerData data, Expression expr) throws XQueryException {

        // The mode comes from the connection of the whole plan, not from the expression being
        // visited.
        ConnectionMode mode = data.getExpression().getContext().getConnectionContext().getConnection().getConnectionMode();

        // This rule is only valid in a Map-Reduce mode; any other mode is an internal error.
        if (!mode.isMapReduce())
            throw new IllegalStateException(String.valueOf(mode));

        // Every Map-Reduce mode other than master is handled as a worker.
        return (mode == ConnectionMode.MAPREDUCE_MASTER)
                ? processMaster(data, expr)
                : processWorker(data, expr);
    }

    private Expression processMaster(final OptimizerData data,
                                     Expression expr) throws XQueryException {

        // Only the top of the plan is checked; subexpressions pass through unchanged.
        if (expr == data.getExpression() &&
            expr.getExpressionKind() != '+')
            throw RuleTranslateIntoMapReduce.createTranslationException(data);

        return fail(0);
    }

    private Expression processWorker(final OptimizerData data,
                                     Expression expr) throws XQueryException {
        Expression  p = data.getExpression();

        // Only the expression on top of the plan is processed.
        if (expr != p)
            return fail(10);

        // In worker mode the context is expected to be an MRWorkerContext.
        MRWorkerContext mrWorkerCtx = (MRWorkerContext)  OXHContext.get(p.getContext());

        int[] ppath = mrWorkerCtx.getExpressionId();
        // A worker must have been given the id of the subexpression it runs.
        if (ppath == null)
            throw new IllegalStateException();

        Expression execP = RuleAnnotateExpressionsWithId.findExpressionById(p, ppath, data);
        if (execP == null)
            throw new IllegalStateException(Arrays.toString(ppath));

        // If the id names the whole plan, there is nothing to replace.
        if (execP == p)
            return fail(11);

        // The checksum is computed on the full plan before it is replaced. A mismatch means the
        // worker compiled a different plan than the master, and the message includes the prepared
        // plan text.
        validatePlanChecksum(mrWorkerCtx, p);

        return pass(10, execP);
    }

    private void validatePlanChecksum(MRWorkerContext mrWorkerCtx,
                                      Expression p) throws XQueryException {
        byte[] clientChecksum = mrWorkerCtx.getQueryPlanChecksum();

        String c = CompilerTools.checksumExprPrepare(p);

        byte[] workerChecksum = CompilerTools.checksumExpr(c);

        if (!Arrays.equals(clientChecksum, workerChecksum))
            throw new IllegalStateException(
                    OXHMessages.get(29,
                            c));
    }

    /**
     * Applied in a single pass.
     */
    @Override
    public boolean isRunOnce() {
        return true;
    }
}
