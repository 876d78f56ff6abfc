/*
 * Builds nested-loop and index joins whose sides are constants or MapReduce sources. It runs
 * RuleTranslateIntoMapReduce alone and compares the Plans.text form of the result with expected
 * plans. The kind byte selects the join: the expected texts show kind 1 differing by
 * for-allowing-empty, and kinds 2 and 3 by exists and empty. When both sides are sources, a
 * nested-loop join stays untranslated, while an index join becomes a reduce-side join.
 */
package oracle.hadoop.xquery.rewriting.rule;

import static oracle.hadoop.xquery.rewriting.rule.Plans.CTX;
import static oracle.hadoop.xquery.rewriting.rule.Plans.call;
import static oracle.hadoop.xquery.rewriting.rule.Plans.constant;
import static oracle.hadoop.xquery.rewriting.rule.Plans.optimize;
import static oracle.hadoop.xquery.rewriting.rule.Plans.ref;
import static oracle.hadoop.xquery.rewriting.rule.Plans.source;
import static oracle.hadoop.xquery.rewriting.rule.Plans.text;
import static oracle.hadoop.xquery.rewriting.rule.Plans.var;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import oracle.hadoop.xquery.exceptions.OXHMessages;
import oracle.xml.xquery.compiler.CompilerTools;
import oracle.xml.xquery.compiler.Expression;
import oracle.xml.xquery.compiler.ForLetVariable;
import oracle.xml.xquery.compiler.IndexJoinExpression;
import oracle.xml.xquery.compiler.IndexJoinExpression.IndexJoinPair;
import oracle.xml.xquery.compiler.NLJoinExpression;
import oracle.xml.xquery.context.BaseContextOperators;

import org.junit.Test;

/**
 * The join translation on plans built by hand: joins with one MapReduce side become map-side
 * joins, index joins of two MapReduce sides a reduce-side join.
 */
public class RuleTranslateIntoMapReduceTest
{
    /** for $l in left, $r in right where $l eq $r return [$l, $r] (semi and anti joins: [$l, "x"]) */
    private static Expression nlJoin(Expression left, Expression right, int kind, Expression[] cond)
    {
        ForLetVariable l = var(left);
        ForLetVariable r = var(right);
        // cond is filled in for the caller, so the test can read annotations the rule puts on the
        // condition. Each call overwrites it.
        cond[0] = call(BaseContextOperators.INTEGER_EQ, ref(l), ref(r));
        return new NLJoinExpression(CTX, l, r, cond[0],
            CompilerTools.buildStreamTuple(CTX, null, ref(l), kind < 2 ? ref(r) : constant("x")), (byte) kind);
    }

    private static Expression indexJoin(Expression left, Expression right)
    {
        ForLetVariable l = var(left);
        ForLetVariable r = var(right);
        // There is a single key pair, $l with $r, so the reduce-side join gets one key.
        return new IndexJoinExpression(CTX, l, r, Arrays.asList(new IndexJoinPair(ref(l), ref(r))),
            CompilerTools.buildStreamTuple(CTX, null, ref(l), ref(r)), (byte) 0, null);
    }

    @Test
    public void nestedLoopJoinBecomesMapSideJoin() throws Exception
    {
        Expression[] cond = new Expression[1];
        // The source side b becomes the outer for $1. The constant side turns into an inner map
        // filtered by the join condition.
        String inner = text(optimize(nlJoin(constant("a"), source("b"), 0, cond), new RuleTranslateIntoMapReduce()));
        assertEquals("map-reduce clauses=1 keys=0 fd=0(for $1(source b), "
            + "map(for $3(map(for $4(const 3075:a), if(integer-equal#2($4, $1), $4, empty-sequence#0))), tuple#2($3, $1)))",
            inner);
        assertEquals(inner.replace("map(for $3", "map(for-allowing-empty $3"),
            text(optimize(nlJoin(constant("a"), source("b"), 1, cond), new RuleTranslateIntoMapReduce())));

        // Here the source is the left side, and the constant right side is only tested for a match
        // with exists.
        String semi = text(optimize(nlJoin(source("a"), constant("b"), 2, cond), new RuleTranslateIntoMapReduce()));
        assertEquals("map-reduce clauses=1 keys=0 fd=0(for $1(source a), "
            + "if(exists#1(map(for $3(const 3075:b), if(integer-equal#2($1, $3), true#0, empty-sequence#0))), "
            + "tuple#2($1, const 3075:x), empty-sequence#0))", semi);
        assertEquals(semi.replace("exists#1", "empty#1"),
            text(optimize(nlJoin(source("a"), constant("b"), 3, cond), new RuleTranslateIntoMapReduce())));

        // With two sources no map-side join is possible. The plan keeps its kind, and the
        // condition gets message 34 as its "mrGenDetails" annotation.
        Expression both = optimize(nlJoin(source("a"), source("b"), 0, cond), new RuleTranslateIntoMapReduce());
        assertEquals('\u001a', both.getExpressionKind());
        assertEquals(OXHMessages.get(34), cond[0].getAnnotation("mrGenDetails"));
    }

    @Test
    public void indexJoinBecomesMapSideOrReduceSideJoin() throws Exception
    {
        // The constant side is built into an index with create-index and probed once per record of
        // source b.
        Expression mapSide = optimize(indexJoin(constant("a"), source("b")), new RuleTranslateIntoMapReduce());
        assertEquals("map-reduce clauses=1 keys=0 fd=0(for $1(source b), "
            + "map(for $3(create-index(for $4(const 3075:a), $4, $1)), tuple#2($3, $1)))", text(mapSide));

        Expression reduceSide = optimize(indexJoin(source("a"), source("b")), new RuleTranslateIntoMapReduce());
        // Each side emits its key with a tuple whose field 0 is 0 for a and 1 for b. The reducer
        // filters the grouped values on that field to rebuild both sides and then joins them.
        assertEquals("map-reduce clauses=2 keys=1 fd=0 reduce("
            + "for $1(source a), tuple#2($1, tuple#2(const 3077:0, $1)), "
            + "for $3(source b), tuple#2($3, tuple#2(const 3077:1, $3)), internal $5, internal $6, "
            + "join impl=2 kind=0("
            + "for $7(map(for $8($6), if(integer-equal#2(field#2($8, const 3077:0), const 3077:0), field#2($8, const 3077:1), empty-sequence#0))), "
            + "for $9(map(for $10($6), if(integer-equal#2(field#2($10, const 3077:0), const 3077:1), field#2($10, const 3077:1), empty-sequence#0))), "
            + "$7, $9, tuple#2($7, $9)))", text(reduceSide));
    }
}
