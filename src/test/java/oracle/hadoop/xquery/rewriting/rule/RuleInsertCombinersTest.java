package oracle.hadoop.xquery.rewriting.rule;

import static oracle.hadoop.xquery.rewriting.rule.Plans.CTX;
import static oracle.hadoop.xquery.rewriting.rule.Plans.call;
import static oracle.hadoop.xquery.rewriting.rule.Plans.constant;
import static oracle.hadoop.xquery.rewriting.rule.Plans.map;
import static oracle.hadoop.xquery.rewriting.rule.Plans.optimize;
import static oracle.hadoop.xquery.rewriting.rule.Plans.ref;
import static oracle.hadoop.xquery.rewriting.rule.Plans.source;
import static oracle.hadoop.xquery.rewriting.rule.Plans.text;
import static oracle.hadoop.xquery.rewriting.rule.Plans.var;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collections;

import oracle.xml.xquery.compiler.CompilerTools;
import oracle.xml.xquery.compiler.Expression;
import oracle.xml.xquery.compiler.ForLetVariable;
import oracle.xml.xquery.compiler.GroupByExpression;
import oracle.xml.xquery.compiler.GroupVariable;
import oracle.xml.xquery.compiler.MapReduceExpression;
import oracle.xml.xquery.context.BaseContextOperators;
import oracle.xml.xquery.operators.Operator;

import org.junit.Test;

/**
 * Combiners on a hand-built group by: the aggregates of the group become partial aggregates on
 * the map side, merged by the combiner and the reducer.
 */
public class RuleInsertCombinersTest
{
    /** agg(for $y in $g return field($y, i)) */
    private static Expression aggregate(Operator op, GroupVariable g, int i)
    {
        ForLetVariable y = var(ref(g));
        return call(op, map(y, CompilerTools.buildGetFieldValueExpression(CTX, i, ref(y))));
    }

    /** for $x in source a group by $k := $x return [$k, count(field 0 of $g), avg(field 1 of $g), last] */
    private static Expression plan(boolean groupInLast) throws Exception
    {
        ForLetVariable x = var(source("a"));
        ForLetVariable k = new ForLetVariable(CTX, ref(x), '\u0001');
        GroupVariable g = new GroupVariable(CTX, x);
        Expression ret = CompilerTools.buildStreamTuple(CTX, null, ref(k), aggregate(BaseContextOperators.COUNT, g, 0),
            aggregate(BaseContextOperators.AVG, g, 1), groupInLast ? ref(g) : constant("c"));
        Expression gb = new GroupByExpression(CTX, x, Arrays.asList(k), Collections.<ForLetVariable>emptyList(), g, ret);
        return optimize(gb, new RuleTranslateIntoMapReduce(), new RuleInsertCombiners());
    }

    @Test
    public void aggregatesOfTheGroupGetACombiner() throws Exception
    {
        assertEquals("map-reduce clauses=1 keys=1 fd=0 reduce combine(for $1(source a), "
            + "map(for $3(tuple#2($1, $1)), tuple#2(field#2($3, const 3077:0), tuple#3("
            + "count#1(field#2(field#2($3, const 3077:1), const 3077:0)), sum#1(field#2(field#2($3, const 3077:1), const 3077:1)), "
            + "count#1(field#2(field#2($3, const 3077:1), const 3077:1))))), "
            + "internal $4, internal $5, tuple#4($4, sum#1(map(for $6($5), field#2($6, const 3077:0))), "
            + "let-return(let $7(sum#1(map(for $8($5), field#2($8, const 3077:2)))), if(integer-equal#2($7, const 3077:0), empty-sequence#0, "
            + "divide#2(sum#1(map(for $9($5), field#2($9, const 3077:1))), $7))), const 3075:c), "
            + "internal $10, internal $11, tuple#2($10, tuple#3(sum#1(map(for $12($11), field#2($12, const 3077:0))), "
            + "sum#1(map(for $13($11), field#2($13, const 3077:1))), sum#1(map(for $14($11), field#2($14, const 3077:2))))))",
            text(plan(false)));

        // the group used outside the aggregates: no partial aggregates
        assertFalse(((MapReduceExpression) plan(true)).hasCombine());
    }
}
