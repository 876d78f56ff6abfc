/*
 * Builds a nested-loop join of two MapReduce sources whose condition ANDs n identical INTEGER_EQ
 * tests of the join variables. It runs RuleAssignJoinImplementationsMR alone on it and reads the
 * implementation the rule chose from getImpl.
 */
package oracle.hadoop.xquery.rewriting.rule;

import static oracle.hadoop.xquery.rewriting.rule.Plans.CTX;
import static oracle.hadoop.xquery.rewriting.rule.Plans.call;
import static oracle.hadoop.xquery.rewriting.rule.Plans.optimize;
import static oracle.hadoop.xquery.rewriting.rule.Plans.ref;
import static oracle.hadoop.xquery.rewriting.rule.Plans.source;
import static oracle.hadoop.xquery.rewriting.rule.Plans.var;
import static org.junit.Assert.assertEquals;

import oracle.xml.xquery.compiler.Expression;
import oracle.xml.xquery.compiler.ForLetVariable;
import oracle.xml.xquery.compiler.JoinExpression;
import oracle.xml.xquery.compiler.NLJoinExpression;
import oracle.xml.xquery.context.BaseContextOperators;

import org.junit.Test;

/** Index joins chosen for MapReduce use one equality: the one key of a reduce-side join. */
public class RuleAssignJoinImplementationsMRTest
{
    /** A nested-loop join of two sources on n equalities of the join variables. */
    private static Expression join(int n)
    {
        ForLetVariable l = var(source("a"));
        ForLetVariable r = var(source("b"));
        // For n = 2 the condition is AND(eq, eq), with the same equality twice, nesting to the
        // left as n grows.
        Expression cond = call(BaseContextOperators.INTEGER_EQ, ref(l), ref(r));
        for (int i = 1; i < n; i++)
        {
            cond = call(BaseContextOperators.AND, cond, call(BaseContextOperators.INTEGER_EQ, ref(l), ref(r)));
        }
        // The join returns $l, and the kind byte 0 is the one the translation test uses for inner
        // joins.
        return new NLJoinExpression(CTX, l, r, cond, ref(l), (byte) 0);
    }

    @Test
    public void indexJoinsUseOneEquality() throws Exception
    {
        // One equality gets implementation 2, the value the reduce-side plan in
        // RuleTranslateIntoMapReduceTest prints as "join impl=2". Two equalities leave it at 0.
        assertEquals(2, ((JoinExpression) optimize(join(1), new RuleAssignJoinImplementationsMR())).getImpl());
        assertEquals(0, ((JoinExpression) optimize(join(2), new RuleAssignJoinImplementationsMR())).getImpl());
    }
}
