package oracle.hadoop.xquery.rewriting.rule;

import java.util.ArrayList;
import java.util.List;

import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.exceptions.OXHMessages;
import oracle.xml.xquery.compiler.CompilerConstants;
import oracle.xml.xquery.compiler.CompilerTools;
import oracle.xml.xquery.compiler.ConstantExpression;
import oracle.xml.xquery.compiler.CreateIndexExpression;
import oracle.xml.xquery.compiler.Expression;
import oracle.xml.xquery.compiler.FirstOrderExpression;
import oracle.xml.xquery.compiler.ForLetVariable;
import oracle.xml.xquery.compiler.GeneralFLWGDORExpression;
import oracle.xml.xquery.compiler.GroupByExpression;
import oracle.xml.xquery.compiler.GroupVariable;
import oracle.xml.xquery.compiler.IfThenElseExpression;
import oracle.xml.xquery.compiler.IndexJoinExpression;
import oracle.xml.xquery.compiler.IndexJoinExpression.IndexJoinPair;
import oracle.xml.xquery.compiler.InternalVariable;
import oracle.xml.xquery.compiler.JoinExpression;
import oracle.xml.xquery.compiler.MapExpression;
import oracle.xml.xquery.compiler.MapReduceExpression;
import oracle.xml.xquery.compiler.MapReduceExpression.ReduceClause;
import oracle.xml.xquery.compiler.NLJoinExpression;
import oracle.xml.xquery.compiler.Substitution;
import oracle.xml.xquery.compiler.TypeChecker;
import oracle.xml.xquery.compiler.VariableRef;
import oracle.xml.xquery.context.BaseContextOperators;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.rewriting.framework.AbstractBottomUpRule;
import oracle.xml.xquery.rewriting.framework.OptimizerData;
import oracle.xml.xquery.runtime.indexes.HashListMapFactory;
import oracle.xml.xquery.tokens.IntegerToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.types.XQueryTypeFixedTupleNode;
import oracle.xml.xquery.types.XQueryTypeManager;
import oracle.xml.xquery.util.CollectionTools;
import oracle.xml.xquery.xdbc.Context;

/**
 * Optimizer rule for translating a logical plan into a plan that can run
 * as a Map/Reduce job.
 * <p>
 * The supported operations are:
 * <ul>
 * <li> concatenation of MapReduce clauses into a larger MapReduce job</li>
 * <li> translation of map into map-side-only MapReduce jobs</li>
 * <li> translation of group-by into single MapReduce jobs</li>
 * <li> translation of nested-loop join into map-side joins</li>
 * <li> translation of index join into reduce-side joins</li>
 * <li> translation of index join into map-side joins (if possible)</li>
 * </ul>
 * Some of these operations destroy a MapExpression and replace it with a
 * MapReduceExpression that hosts the input data stream.
 * <p>
 * Intermediate translation restrictions and actions are logged under
 * the "mrGenDetails" annotation.
 * A human-readable message is logged as the annotation's value.
 * This message is reported when the translation fails.
 *
 * @see RuleIntroduceMapReduce#findMapReduceSource(Expression, OptimizerData)
 */
public final class RuleTranslateIntoMapReduce extends AbstractBottomUpRule {

    /*=======================================================================*
     | Implementation constants                                              |
     *=======================================================================*/

    private static final IntegerToken TAG_LEFT_BRANCH =
        CompilerConstants.INTEGER_0;
    private static final IntegerToken TAG_RIGHT_BRANCH =
        CompilerConstants.INTEGER_1;

    private static final Operator TAG_EQ_OP = BaseContextOperators.INTEGER_EQ;

    /*=======================================================================*
     | Rule operations                                                      |
     *=======================================================================*/

    /**
     * Each of the Map/Reduce-compatible operation rules the subtree of
     * the specified expression and produces a MapReduceExpression.
     * If rewriting fails, the subtree of the expression is not modified.
     */
    @Override
    public Expression rewritePost(OptimizerData optData,
                                  Expression expr) throws XQueryException {
        switch (expr.getExpressionKind()) {
        case '\u0002': {
            FirstOrderExpression foe = (FirstOrderExpression) expr;
            Operator op = foe.getOperator();
            if (op == BaseContextOperators.CONCATENATE) {
                Expression e = translateConcatenate(optData, foe);
                return (e != null) ? pass(40, e) : fail(40);
            }
            else {
                if (op == BaseContextOperators.GENERATE_KEY) {
                    OXHContext ctx = OXHContext.get(expr.getContext());
                    foe.setOperator(ctx.getGenerateKeyOperator());
                    return pass(41, null);
                }
                else {
                    return fail(49);
                }
            }
        }

        case '\u0006': {
            MapReduceExpression mre =
                translateMapExpression(optData, (MapExpression) expr);
            return (mre != null) ? pass(10, mre) : fail(10);
        }

        case '\u0015': {
            MapReduceExpression mre =
                translateGroupByExpression(optData, (GroupByExpression) expr);
            return (mre != null) ? pass(20, mre) : fail(20);
        }

        case '\u001a': {
            MapReduceExpression mre =
                translateJoinExpression(optData, (JoinExpression) expr);
            return (mre != null) ? pass(30, mre) : fail(30);
        }

        default: {
            return fail(90);
        }
        }
    }

    /**
     * Extracts Map/Reduce footprint information from a map expression and
     * translates it into a map-only MapReduceExpression.
     * <p>
     * A Map/Reduce-compatible MapExpression clause looks as follows:
     * <pre>{@code
     *   for $r in <#mr#source#>
     *   return <#mr#expression#> ($r)
     * }</pre>
     */
    private MapReduceExpression translateMapExpression(
                OptimizerData optData, MapExpression mexpr) {

        // mapping out the footprint

        ForLetVariable mrVariable = mexpr.getVariable();
        Expression    mrSource   = mrVariable.getSequence();

        // fail: may not be mr-source

        if (mrSource.getExpressionKind() != '+') {
            if (RuleIntroduceMapReduce.findMapReduceSource(mrSource, optData) != null) {
                setTranslationMessage(mrSource, OXHMessages.get(36));
            }
            return null;
        }

        // fail: iteration count

        if (mexpr.getCount() != null) {
            setTranslationMessage(mexpr, OXHMessages.get(31));
            return null;
        }

        // fail: iteration allows empty sequences

        if (mexpr.getVariable().isForAllowsEmpty()) {
            setTranslationMessage(mexpr, OXHMessages.get(32));
            return null;
        }

        // fail: map or reduce source may not appear in the body

        final Expression mrExpression = mexpr.getFunction();

        if (RuleIntroduceMapReduce.findMapReduceSource(mrExpression, optData) != null) {
            setTranslationMessage(mrExpression, OXHMessages.get(38));
            return null;
        }

        // translating

        MapReduceExpression mre =
            new MapReduceExpression(
                mexpr.getContext(), mrVariable, mrExpression);
        mre.setSourceLocation(mexpr.getSourceLocation());
        return mre;
    }

    /**
     * Extracts Map/Reduce footprint information from a group-by expression and
     * translates it into a MapReduceExpression with a single map clause and
     * a reduce clause.
     * <p>
     * A Map/Reduce-compatible GroupByExpression has the following footprint:
     * <ul>
     * <li>source: {@code for $g in <#mr#source#>}</li>
     * <li>key: {@code let $k := <#mr#key#> ($g)}</li>
     * <li>fd: {@code let $fd := <#mr#dependent#> ($g)}</li>
     * <li>body: {@code return <#mr#reducer#1> ($k, $fd, <group>)}</li>
     * </ul>
     * <p>
     * Key and fd expressions are transformed to be multiplexed into
     * a pseudo-variable for the map's return clause:
     * <code>
     * for $r in &lt;mr#source&gt;
     * return &lt;#mr#tuple#kv&gt;(&lt;mr#key&gt;($r), $r)
     * </code>
     * and, conversely, distributed out from the reduce's return clause
     * by reading the fields of the key tuple.
     */
    private MapReduceExpression translateGroupByExpression(
                OptimizerData optData, GroupByExpression gexpr) {
        final ForLetVariable variable =  gexpr.getVariable();
        final Expression source = variable.getSequence();

        // fail: may not have mr-source
        if (source.getExpressionKind() != '+') {
            if (RuleIntroduceMapReduce.findMapReduceSource(source, optData) != null) {
                setTranslationMessage(source, OXHMessages.get(36));
            }
            return null;
        }

        // fail: map or reduce source may not appear inside key expressions
        final List<ForLetVariable> gbLt = gexpr.getGroupbyVariables();
        final int groupByCount = gbLt.size();
        for (ForLetVariable lv : gbLt) {
            Expression key = lv.getSequence();

            if (RuleIntroduceMapReduce.findMapReduceSource(key, optData) != null) {
                setTranslationMessage(key, OXHMessages.get(38));
                return null;
            }
        }
        // fail: map or reduce source may not appear inside fd expressions
        final List<ForLetVariable> fdLt = gexpr.getFDVariables();
        final int fdCount = fdLt.size();
        for (ForLetVariable lv : fdLt) {
            Expression fd = lv.getSequence();

            if (RuleIntroduceMapReduce.findMapReduceSource(fd, optData) != null) {
                setTranslationMessage(fd, OXHMessages.get(38));
                return null;
            }
        }
        // fail: map or reduce source may not appear in the reduce body
        final Expression returnExpr = gexpr.getReturn();
        if (RuleIntroduceMapReduce.findMapReduceSource(returnExpr, optData) != null) {
            setTranslationMessage(returnExpr, OXHMessages.get(38));
            return null;
        }

        boolean flatten =
            (groupByCount > 1) || (fdCount > 0);

        GroupVariable gv = gexpr.getGroupVariable();

        Context ctx = gexpr.getContext();
        XQuerySourceLocation loc = gexpr.getSourceLocation();
        TypeChecker tc = optData.getTypeChecker();

        // map-stream

        ForLetVariable mapVariable =
            new ForLetVariable(ctx, source, '\0');
        mapVariable.setSourceLocation(loc);

        Substitution map = new Substitution();
        map.put(variable, mapVariable);

        Expression key;

        if (flatten) {
            // multiple keys: "[key1, ... keyN, fd1, ..., fdM]"

            Expression[] keyLt = new Expression[groupByCount + fdCount];

            int keyAt = 0;

            for (ForLetVariable lv : gbLt) {
                Expression copy = lv.getSequence().copy(map);
                keyLt[keyAt++] = copy;
            }
            for (ForLetVariable lv : fdLt) {
                Expression copy = lv.getSequence().copy(map);
                keyLt[keyAt++] = copy;
            }
            key = CompilerTools.buildStreamTuple(ctx, loc, keyLt);
        }
        else {
            // single key: "key1"

            key = gbLt.get(0).getSequence().copy(map);
        }

        // stream: "[k, v]"

        Expression mapStream =
            CompilerTools.buildStreamTuple(
                ctx, loc, key, mapVariable.createRef(ctx, loc));

        MapReduceExpression.MapClause mapClause =
            new MapReduceExpression.MapClause(mapVariable, mapStream);

        // reduce-variable: key

        XQueryType   mrKeyType;

        if (flatten) {
            mrKeyType = XQueryType.ANYTUPLE;
        }
        else {
            ForLetVariable keyvar = gbLt.get(0);
            mrKeyType = tc.returnType(keyvar.getSequence());
        }

        InternalVariable mrKey = new InternalVariable(
            ctx, mrKeyType, '\r');
        mrKey.setSourceLocation(loc);

        // reduce-variable: value (unpacked)

        XQueryType mrValueType;

        mrValueType = tc.returnType(gv);

        InternalVariable mrValue =  new InternalVariable(
            ctx, mrValueType, '\r');
        mrValue.setSourceLocation(loc);

        // reduce-expression: let gv := mr-class ($mrValue)

        Substitution reduce = new Substitution();

        if (flatten) {
            int keyAt = 0;
            for (ForLetVariable lv : gbLt) {
                Expression ref = mrKey.createRef(ctx, loc);
                Expression let =
                    CompilerTools.buildGetFieldValueExpression(
                        ctx, keyAt++, ref);
                reduce.put(lv, let);
            }
            for (ForLetVariable lv : fdLt) {
                Expression ref = mrKey.createRef(ctx, loc);
                Expression let =
                    CompilerTools.buildGetFieldValueExpression(
                        ctx, keyAt++, ref);
                reduce.put(lv, let);
            }
        }
        else {
            // single key
            ForLetVariable lv = gbLt.get(0);
            reduce.put(lv, mrKey);
        }

        reduce.put(gv, mrValue);

        Expression reduceFunction = returnExpr.copy(reduce);

        MapReduceExpression.ReduceClause reduceClause =
            new MapReduceExpression.ReduceClause(
                mrKey, mrValue, reduceFunction);

        // mr-expression

        MapReduceExpression mre =
            new MapReduceExpression(
                ctx, CollectionTools.newList(mapClause),
                reduceClause, groupByCount, fdCount);
        mre.setSourceLocation(loc);

        return mre;
    }

    /**
     * Translates a Map/Reduce-compatible join expression into a MR-expression.
     */
    private MapReduceExpression translateJoinExpression(
                OptimizerData optData, JoinExpression jexpr) {
        ForLetVariable leftSide  = jexpr.getLeftVariable();
        ForLetVariable rightSide = jexpr.getRightVariable();

        boolean mrLeftSource  =
            leftSide.getSequence().getExpressionKind() == '+';
        boolean mrRightSource =
                rightSide.getSequence().getExpressionKind() == '+';

        boolean validMr = mrLeftSource || mrRightSource;

        // fail: neither branch is from mr-source

        if (!validMr) {
            setTranslationMessage(jexpr, OXHMessages.get(33));
            return null;
        }

        // fail: map or reduce source may not appear inside the body
        Expression returnExpr = jexpr.getReturn();
        if (RuleIntroduceMapReduce.findMapReduceSource(returnExpr, optData) != null) {
            setTranslationMessage(returnExpr, OXHMessages.get(38));
            return null;
        }

        int implementation = jexpr.getImpl();
        switch (implementation) {
        case 0:
             return translateNLJoinExpression(
                 optData, (NLJoinExpression) jexpr, mrLeftSource, mrRightSource);

        case 2:
                 return translateIndexJoinExpression(
                     optData, (IndexJoinExpression) jexpr,
                     mrLeftSource, mrRightSource);
        }
        throw new IllegalStateException(String.valueOf(implementation));
    }

    /**
     * Translates Map/Reduce-compatible index JoinExpressions into
     * map-side joins if only one side is a Map/Reduce source.
     * Otherwise, rewrite into reduce-side joins.
     */
    private MapReduceExpression translateIndexJoinExpression(
                OptimizerData optData,
                IndexJoinExpression iexpr,
                boolean mrLeftSource,
                boolean mrRightSource) {
        // fail: map or reduce source may not appear inside index conditions
        List<IndexJoinPair> jtLt = iexpr.getJoinEqConditions();

        for (IndexJoinPair pair : jtLt) {
            if (RuleIntroduceMapReduce.findMapReduceSource(pair.m_left,  optData) != null) {
                setTranslationMessage(pair.m_left, OXHMessages.get(38));
                return null;
            }
            if (RuleIntroduceMapReduce.findMapReduceSource(pair.m_right, optData) != null) {
                setTranslationMessage(pair.m_right, OXHMessages.get(38));
                return null;
            }
        }

        MapReduceExpression mre = null;

        if (jtLt.size() == 1) {
            if (mrLeftSource && mrRightSource) {
                mre = createReduceSideIndexJoin(iexpr, optData);
            }
            else if (mrLeftSource) {
                ForLetVariable leftVariable = iexpr.getLeftVariable();
                ForLetVariable rightVariable  = iexpr.getRightVariable();
                Expression leftExpr = jtLt.get(0).m_left;
                Expression rightExpr = jtLt.get(0).m_right;
                mre = createMapSideIndexJoin(leftVariable, leftExpr,
                                             rightVariable, rightExpr,
                                             iexpr.getKind(),
                                             iexpr.getReturn(),
                                             iexpr.getContext(),
                                             iexpr.getSourceLocation());
            }
            else if (mrRightSource) {
                ForLetVariable leftVariable = iexpr.getRightVariable();
                ForLetVariable rightVariable = iexpr.getLeftVariable();
                Expression leftExpr = jtLt.get(0).m_right;
                Expression rightExpr = jtLt.get(0).m_left;
                mre = createMapSideIndexJoin(leftVariable, leftExpr,
                                          rightVariable, rightExpr,
                                          iexpr.getKind(),
                                          iexpr.getReturn(),
                                          iexpr.getContext(),
                                          iexpr.getSourceLocation());
            }
            else {
                throw new IllegalStateException();
            }
        }
        else {
            if (mrLeftSource && mrRightSource) {
                setTranslationMessage(jtLt.get(1).m_left,
                                      OXHMessages.get(34));
                return null;
            }
            throw new IllegalStateException();
        }
        return mre;
    }

    /**
     * Transforms a streaming MR source into
     * a map-only MapReduce spec using the supplied join conditions.
     */
    private MapReduceExpression createMapSideIndexJoin(
                 ForLetVariable mapSide,
                 Expression mapSideJoinExpression,
                 ForLetVariable indexSide,
                 Expression    indexSideJoinExpression,
                 byte  joinKind,
                 Expression    returnExpr,
                 Context ctx,
                 XQuerySourceLocation loc) {
        Expression createIndex =
            new CreateIndexExpression(ctx, indexSide, indexSideJoinExpression,
                                      mapSideJoinExpression, HashListMapFactory.instance);
        createIndex.setSourceLocation(loc);

        return
            createMapSideJoin(mapSide, indexSide,
                              createIndex, returnExpr, joinKind, ctx, loc);
    }

    /**
     * Transforms a streaming MR source into
     * a map-only MapReduce spec using the supplied join conditions.
     */
    private MapReduceExpression translateNLJoinExpression(
                 OptimizerData optData,
                 NLJoinExpression nexpr,
                 boolean mrLeftSource,
                 boolean mrRightSource) {
        // fail: map or reduce source may not appear inside join condition

        Expression joinCond = nexpr.getJoinCondition();
        if (RuleIntroduceMapReduce.findMapReduceSource(joinCond, optData) != null) {
            setTranslationMessage(joinCond, OXHMessages.get(38));
            return null;
        }

        // equivalent join: [Left] Join [Right]

        if (mrLeftSource && mrRightSource) {
            setTranslationMessage(joinCond, OXHMessages.get(34));
            return null;
        }
        else if (mrLeftSource) {
            return createMapSideNLJoin(nexpr.getLeftVariable(),
                                       nexpr.getRightVariable(),
                                       joinCond,
                                       nexpr.getKind(),
                                       nexpr.getReturn(),
                                       nexpr.getContext(),
                                       nexpr.getSourceLocation());
        }
        else if (mrRightSource) {
            return createMapSideNLJoin(nexpr.getRightVariable(),
                                       nexpr.getLeftVariable(),
                                       joinCond,
                                       nexpr.getKind(),
                                       nexpr.getReturn(),
                                       nexpr.getContext(),
                                       nexpr.getSourceLocation());
        }
        throw new IllegalStateException();
    }

    /**
     * Transforms a streaming MR source into
     * a map-only MapReduce spec using the supplied join conditions.
     *
     * If the join kind preserves the variables from the right side,
     * the MapExpression is created as:
     * <pre>{@code
     * for $right in <other-source>
     * where <join-condition>
     * return $right
     * }</pre>
     *
     * Otherwise, the MapExpression is created as:
     * <pre>{@code
     * for $right in <other-source>
     * where <join-condition>
     * return true()
     * }</pre>
     */
    private MapReduceExpression createMapSideNLJoin(
                 ForLetVariable mapSide,
                 ForLetVariable otherSide,
                 Expression    joinCondition,
                 byte joinKind,
                 Expression    returnExpr,
                 Context ctx,
                 XQuerySourceLocation loc) {
        Expression source, function;

        Expression retval;

        boolean forOthers =
            GeneralFLWGDORExpression.JoinClause.preservesVariablesFromRight(joinKind);

        if (forOthers) {
            source = otherSide.createRef(ctx, loc);
        } else {
            source = new FirstOrderExpression(ctx, BaseContextOperators.TRUE, new Expression[0]);
        }

        function = new IfThenElseExpression(ctx, joinCondition,
                                        source,
                                        CompilerTools.generateEmptySeqExpr(ctx));
        function.setSourceLocation(loc);

        retval = new MapExpression(ctx, otherSide, null, function);
        retval.setSourceLocation(loc);

        return createMapSideJoin(mapSide, otherSide, retval, returnExpr, joinKind, ctx, loc);
    }

    /**
     * Builds the map-only MapReduceExpression over the map side.
     * Join kinds 0 and 1 iterate over the other side (kind 1 allows an
     * empty other side); kinds 2 and 3 test the other side for existence
     * or emptiness respectively.
     */
    private MapReduceExpression createMapSideJoin(
                 ForLetVariable mapSide,
                 ForLetVariable otherSide,
                 Expression    other,
                 Expression    body,
                 byte joinKind,
                 Context ctx,
                 XQuerySourceLocation loc) {

        Expression retval = null;

        if (joinKind == 0 || joinKind == 1) {
            boolean isLet = (joinKind == 1);
            Substitution s = new Substitution();
            ForLetVariable right;
            right =
                new ForLetVariable(ctx, other, '\0');
            right.setForAllowsEmpty(isLet);
            s.put(otherSide, right);
            body = body.copy(s);
            retval = new MapExpression(ctx, right, null, body);
            retval.setSourceLocation(loc);
        }
        else if (joinKind == 2 || joinKind == 3) {
            boolean isLetEmpty = (joinKind == 3);
            Expression empty =
                new FirstOrderExpression(ctx,
                                         isLetEmpty ? BaseContextOperators.EMPTY :
                                         BaseContextOperators.EXISTS,
                                         new Expression[] { other });
            empty.setSourceLocation(loc);
            retval = new IfThenElseExpression(ctx,
                                              empty, body,
                                              CompilerTools.generateEmptySeqExpr(ctx));
            retval.setSourceLocation(loc);
        }
        else {
            throw new IllegalStateException(String.valueOf(joinKind));
        }

        MapReduceExpression mre = new MapReduceExpression(ctx, mapSide, retval);
        mre.setSourceLocation(loc);
        return mre;
    }

    /**
     * Translates a reduce-side join.
     *
     * Example:
     * <pre>{@code
     * for $v1 in $~st1
     * for $v2 in $~st2
     * let $~vI := tag($v1, 1)
     * let $~vK := key($v1)
     * where $v1/k eq $v2/k
     * return ($~vK, [$~vI, $v1])
     *
     * for $~vT in $~fj($~vx)
     * let $~v1 := $~p1j($~vT)
     * let $~v2 := $~p2j($~vT)
     * where $v1/k eq $v2/k
     * return ($v1/a, $v2/b, $v1/.., $v2/..)
     * }</pre>
     *
     * Each of the streams aliased as $~st produces tuples of the form
     * <code>(key, (tag, value))</code>.
     * The index key is used as the MR key.
     * The $~p1..pN clauses retrieve the branch for a specific stream.
     * The join conditions are repacked unchanged.
     */
    private MapReduceExpression createReduceSideIndexJoin(
                 IndexJoinExpression iexpr,
                 OptimizerData optData) {
        final ForLetVariable left  = iexpr.getLeftVariable();
        final ForLetVariable right = iexpr.getRightVariable();

        final List<IndexJoinPair> conds =
            iexpr.getJoinEqConditions();
        assert conds.size() == 1;

        final IndexJoinPair pair = conds.get(0);
        Expression leftExpr = pair.m_left;
        Expression rightExpr = pair.m_right;
        final TypeChecker tc = optData.getTypeChecker();

        final Context ctx = iexpr.getContext();
        final XQuerySourceLocation loc = iexpr.getSourceLocation();

        // map side

        MapReduceExpression.MapClause leftClause =
            new MapReduceExpression.MapClause(
                left, createJoinMapReturn(
                    ctx, loc, left, leftExpr, TAG_LEFT_BRANCH));

        MapReduceExpression.MapClause rightClause =
            new MapReduceExpression.MapClause(
                right, createJoinMapReturn(
                    ctx, loc, right, rightExpr, TAG_RIGHT_BRANCH));

        // mr-key: type is joinExpr1 | joinExpr2 by commutativity

        final XQueryType mrKeyType =
            XQueryType.alternateOf(
                tc.returnType(pair.m_left),
                tc.returnType(pair.m_right));
        final InternalVariable mrKey =
            new InternalVariable(ctx, mrKeyType, '\r');

        // mr-value: type is [tag, $v1 | $v2]

        final XQueryTypeManager typeManager = ctx.getTypeManager();

        XQueryType mrValueType;
        {
            XQueryType branchType =
                XQueryType.alternateOf(
                    tc.returnType(left),
                    tc.returnType(right));

            mrValueType =
                XQueryType.of(
                    XQueryTypeFixedTupleNode.of(
                        new XQueryType[] { XQueryType.INTEGER, branchType }),
                    typeManager);
        }

        // mr-stream: type is [key, [tag, $v1 | $v2]]

        XQueryType mrStreamType =
            XQueryType.of(
                XQueryTypeFixedTupleNode.of(
                    new XQueryType[] { mrKeyType, mrValueType }),
                typeManager);
        mrStreamType =
            XQueryType.of(mrStreamType, 4);

        InternalVariable mrStream =
            new InternalVariable(ctx, mrStreamType, '\r');

        // branches: left is [value] for tag == 0, right is [value] for tag == 1

        ForLetVariable leftBranch =
            projectJoinBranch(ctx, loc, mrStream, TAG_LEFT_BRANCH);
        ForLetVariable rightBranch =
            projectJoinBranch(ctx, loc, mrStream, TAG_RIGHT_BRANCH);

        // join expression: equivalent join on extracted variables

        Substitution s = new Substitution();
        s.put(left, leftBranch);
        s.put(right, rightBranch);

        IndexJoinPair rebuildPair =
            new IndexJoinPair(leftExpr.copy(s), rightExpr.copy(s));

        IndexJoinExpression innerJoin =
            new IndexJoinExpression(
                ctx, leftBranch, rightBranch,
                CollectionTools.newList(rebuildPair),
                iexpr.getReturn().copy(s),
                iexpr.getKind(), iexpr.getBlockedInputMode());

        // reduce-side

        MapReduceExpression.ReduceClause reduceClause =
            new MapReduceExpression.ReduceClause(mrKey, mrStream, innerJoin);

        MapReduceExpression mre =
            new MapReduceExpression(ctx, CollectionTools.newList(leftClause, rightClause),
                                    reduceClause, 1, 0);
        mre.setSourceLocation(loc);

        return mre;
    }

    /**
     * Creates a chunk in the return clause of the map-side expression of join:
     * <pre>
     * for $r in &lt;source&gt;
     * let $kt := &lt;expression&gt;
     * return [$kt, [&lt;branch-tag&gt;, $r]]
     * </pre>
     */
    private Expression createJoinMapReturn(
                 Context ctx,
                 XQuerySourceLocation loc,
                 ForLetVariable source,
                 Expression expression,
                 IntegerToken branchId) {
        Expression key = expression;
        Expression val = source.createRef(ctx, loc);

        Expression mapValue =
            CompilerTools.buildStreamTuple(
                ctx, loc, new ConstantExpression(ctx, branchId), val);

        return CompilerTools.buildStreamTuple(ctx, loc, key, mapValue);
    }

    /**
     * Creates a branch in the return clause of the reduce-side expression of
     * join:
     * <pre>{@code
     * for $r in $~x
     * return if (field0($r) eq <tag>)
     *        then field1($r)
     *        else ( )
     * }</pre>
     */
    private ForLetVariable projectJoinBranch(
                 Context ctx,
                 XQuerySourceLocation loc,
                 InternalVariable mrValue,
                 Token tag) {
        ForLetVariable vStream =
             new ForLetVariable(ctx, mrValue.createRef(ctx, loc), '\0');
        vStream.setSourceLocation(loc);

        Expression indicator =
            CompilerTools.buildGetFieldValueExpression(ctx, 0, vStream.createRef(ctx, loc));
        Expression value =
            CompilerTools.buildGetFieldValueExpression(ctx, 1, vStream.createRef(ctx, loc));

        Expression ite =
            new IfThenElseExpression(
                ctx,
                CompilerTools.buildBinaryOpExpr(ctx, indicator,
                    TAG_EQ_OP, new ConstantExpression(ctx, tag)),
                value,
                CompilerTools.generateEmptySeqExpr(ctx));

        Expression branchMap =
            new MapExpression(ctx, vStream, null, ite);
        branchMap.setSourceLocation(loc);

        ForLetVariable branchVariable = new ForLetVariable(ctx, branchMap, '\0');
        branchVariable.setSourceLocation(loc);
        return branchVariable;
    }

    /**
     * Rewrites a node concatenation into a single MR-subtree.
     */
    private Expression translateConcatenate(
                 OptimizerData optData,
                 FirstOrderExpression expression) {
        List<Expression> opArgs = expression.getArguments();
        if (opArgs.isEmpty()) {
            return null;
        }

        // fail: concatenation must be of MapReduce sources

        for (Expression oe : opArgs) {
            if (oe.getExpressionKind() != '+') {
                if (RuleIntroduceMapReduce.findMapReduceSource(oe, optData) != null) {
                    setTranslationMessage(oe, OXHMessages.get(36));
                }
                return null;
            }
        }

        // store the map-reduce clauses from all arguments of concatenate

        List<MapReduceExpression.MapClause> mapClauses = new ArrayList<>();

        Substitution substitution = new Substitution();

        // iterate over all arguments

        for (Expression oe : opArgs) {
            Context ctx = oe.getContext();
            XQuerySourceLocation loc = oe.getSourceLocation();

            MapReduceExpression mre = (MapReduceExpression) oe;

            // propagate the reduce clause by flattening the key-values
            // into a tuple

            if (mre.hasReduce()) {
                ReduceClause rc = mre.getReduceClause();

                InternalVariable mrKey  = rc.getVariableK();
                InternalVariable mrValue = rc.getVariableV();

                Expression mrKeyRef =
                        mrKey.createRef(ctx, loc);

                Expression mrValueRef =
                        mrValue.createRef(ctx, loc);

                Expression mrStream =
                    CompilerTools.buildStreamTuple(
                        ctx, loc, mrKeyRef, mrValueRef);

                ReduceClause kvClause = new ReduceClause(
                         mrKey, mrValue, mrStream);
                MapReduceExpression kvMre = new MapReduceExpression(
                    ctx, mre.getMapClauses(), kvClause,
                    mre.getReduceKeyCount(), mre.getReduceFDCount());
                kvMre.setSourceLocation(loc);

                // create a map with a return clause that retrieves
                // the K-V tuple out of the mr-source

                ForLetVariable mrVariable = new ForLetVariable(ctx, kvMre, '\0');
                mrVariable.setSourceLocation(loc);

                VariableRef mrVariableRef =
                    mrVariable.createRef(ctx, loc);

                substitution.clear();
                substitution.put(mrKey,
                    CompilerTools.buildGetFieldValueExpression(ctx, 0, mrVariableRef));
                substitution.put(mrValue,
                    CompilerTools.buildGetFieldValueExpression(ctx, 1, mrVariableRef));

                MapReduceExpression.MapClause mapClause =
                     new MapReduceExpression.MapClause(
                         mrVariable, mre.getReduceClause().getFunction().copy(substitution));
                mapClauses.add(mapClause);
            }

            // propagate map-only clauses (remove the nesting)

            else {
                for (MapReduceExpression.MapClause clause
                        : mre.getMapClauses()) {
                    ForLetVariable mapVariable = clause.getVariable();

                    if (RuleIntroduceMapReduce.isMapReduceSource(mapVariable.getSequence())) {
                        MapReduceExpression newMre = new MapReduceExpression(ctx, mapVariable, mapVariable.createRef(ctx, loc));
                        newMre.setSourceLocation(loc);
                        ForLetVariable mrVariable = new ForLetVariable(ctx, newMre, '\0');
                        mrVariable.setSourceLocation(loc);

                        substitution.clear();
                        substitution.put(mapVariable, mrVariable);

                        MapReduceExpression.MapClause newClause =
                            new MapReduceExpression.MapClause(
                                mrVariable,
                                clause.getFunction().copy(substitution));
                        mapClauses.add(newClause);
                    }
                    else {
                        mapClauses.add(clause);
                    }
                }
            }
        }

        MapReduceExpression mre =
            new MapReduceExpression(expression.getContext(), mapClauses);
        mre.setSourceLocation(expression.getSourceLocation());
        return mre;
    }

    /*=======================================================================*
     | Miscellaneous helpers                                                 |
     *=======================================================================*/

    static void setTranslationMessage(Expression expression, String message) {
        expression.replaceAnnotation(
            "mrGenDetails", message);
    }

    /**
     * Returns an XQueryException that indicates Map/Reduce
     * expression rewrite failure.
     *
     * @param optData the optimizer data that describes the rewrite state
     */
    static XQueryException createTranslationException(
                 OptimizerData optData) {
        Expression expression = optData.getExpression();

        Expression translationHint =
            CompilerTools.findExpressionByAnnotation(
                expression, "mrGenDetails", optData);

        XQuerySourceLocation sourceLoc;
        String message;
        if (translationHint != null) {
            sourceLoc = translationHint.getSourceLocation();
            message = (String)
                translationHint.getAnnotation(
                    "mrGenDetails");
        }
        else if (RuleIntroduceMapReduce.findMapReduceSource(expression, optData) == null) {
            sourceLoc = expression.getSourceLocation();
            message = OXHMessages.get(35);
        }
        else {
            sourceLoc = expression.getSourceLocation();
            message = null;
        }

        return createTranslationException(sourceLoc, message, optData);
    }

    /**
     * Creates an XQueryException that reports MR rewriting failure.
     * <p>
     * The exception is provided with an attachment that describes
     * the current state of the query plan.
     */
    static XQueryException createTranslationException(
                 XQuerySourceLocation sourceLocation,
                 String message,
                 OptimizerData optData) {

        XQueryException e =
            OXHException.OXH0015.create(
                sourceLocation,
                new Object[] { (message != null) ? ": " + message : "" });
        e.setAttachment(optData.getExpression());
        return e;
    }
}
