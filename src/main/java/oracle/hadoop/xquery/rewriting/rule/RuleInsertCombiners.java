package oracle.hadoop.xquery.rewriting.rule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.xml.xquery.compiler.CompilerConstants;
import oracle.xml.xquery.compiler.CompilerTools;
import oracle.xml.xquery.compiler.ConstantExpression;
import oracle.xml.xquery.compiler.Expression;
import oracle.xml.xquery.compiler.FirstOrderExpression;
import oracle.xml.xquery.compiler.ForLetVariable;
import oracle.xml.xquery.compiler.IfThenElseExpression;
import oracle.xml.xquery.compiler.InternalVariable;
import oracle.xml.xquery.compiler.LetExpression;
import oracle.xml.xquery.compiler.MapExpression;
import oracle.xml.xquery.compiler.MapReduceExpression;
import oracle.xml.xquery.compiler.Substitution;
import oracle.xml.xquery.compiler.TypeChecker;
import oracle.xml.xquery.context.BaseContextOperators;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.rewriting.framework.AbstractTopDownRule;
import oracle.xml.xquery.rewriting.framework.OptimizerData;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.IntegerToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.xdbc.Context;

public final class RuleInsertCombiners extends AbstractTopDownRule {

    private static final Map<Operator, AggregateRewriter>  OP_MAP;

    static {
        Map<Operator, AggregateRewriter>  m = new HashMap<Operator, AggregateRewriter>();
        m.put(BaseContextOperators.MIN, new CommonRewriter(BaseContextOperators.MIN, BaseContextOperators.MIN));
        m.put(BaseContextOperators.MAX, new CommonRewriter(BaseContextOperators.MAX, BaseContextOperators.MAX));
        m.put(BaseContextOperators.SUM, new CommonRewriter(BaseContextOperators.SUM, BaseContextOperators.SUM));
        m.put(BaseContextOperators.COUNT, new CommonRewriter(BaseContextOperators.COUNT, BaseContextOperators.SUM));

        m.put(BaseContextOperators.AVG, new AvgRewriter());
        OP_MAP = Collections.unmodifiableMap(m);
    }

    //---------------------------------------------------------------
    //  Rewriting
    //---------------------------------------------------------------

    @Override
    public Expression rewritePre(OptimizerData data, Expression expr) throws XQueryException {
        if (expr.getExpressionKind() != '+')
            return fail(0);


        MapReduceExpression p = (MapReduceExpression) expr;

        if (!p.hasReduce())
            return fail(1);

        if (p.hasCombine())
            return fail(2);

        MapReduceExpression.ReduceClause reduce = p.getReduceClause();
        Expression red = reduce.getFunction();

        Deque<Expression> queue = new ArrayDeque<Expression>();
        queue.addLast(red);
        List<FirstOrderExpression> aggregates = new ArrayList<FirstOrderExpression>();

        Expression candidate;
        while ((candidate = queue.pollFirst()) != null) {
            FirstOrderExpression fe = findAggregateExpr(p, candidate);
            if (fe != null) {
                aggregates.add(fe);
            }
            else {
                queue.addAll(candidate.getChildren());
            }
        }

        int na = aggregates.size();
        if (na != 0 && na == red.computeOccurences(reduce.getVariableV(), na + 1)) { /* +1 to prevent early exit */

            addCombiner(p, aggregates, data.getTypeChecker());
            return pass(0, p);
        }
        return fail(3);
    }

    private static FirstOrderExpression findAggregateExpr(MapReduceExpression p, Expression candidate) {
        Operator op = CompilerTools.getOperatorIfFirstOrderExpr(candidate);
        if (op == null)
            return null;

        FirstOrderExpression res = (FirstOrderExpression)candidate;

        AggregateRewriter rw = OP_MAP.get(op);
        if (rw == null)
            return null;

        Token aggregateExprIndex = getAggregateExprIndex(p, res);
        if (aggregateExprIndex == null)
            return null;

        return res;
    }

    private static Token getAggregateExprIndex(MapReduceExpression p, FirstOrderExpression aggregate) {
        InternalVariable rVar = p.getReduceClause().getVariableV();
        Expression arg = aggregate.getArguments().get(0);
        if (arg.getExpressionKind() != '\u0006')
            return null;
        MapExpression m = (MapExpression) arg;
        if (CompilerTools.isVariableRef(m.getVariable().getSequence(), rVar)) {
            return CompilerTools.getFieldValueIndex(m.getFunction(), m.getVariable());
        }
        return null;
    }

    /*
     * Adds a combine clause: the map clauses emit partial aggregates,
     * the reduce clause aggregates the partial results and the combine
     * clause merges partial results of the same key.
     */
    private static void addCombiner(MapReduceExpression p, List<FirstOrderExpression> aggregates, TypeChecker tc) {
        Context context = p.getContext();
        XQuerySourceLocation loc = p.getSourceLocation();

        Expression expr = null;
        for (MapReduceExpression.MapClause mc :
                p.getMapClauses()) {
            ForLetVariable v = new ForLetVariable(context, mc.getFunction(), '\0');
            v.setSourceLocation(loc);

            Expression keyExpr  = CompilerTools.buildGetFieldValueExpression(context,
                                            CompilerConstants.INTEGER_0,
                                            v.createRef(context, loc));
            keyExpr.setSourceLocation(loc);

            List<Expression> partials = new ArrayList<Expression>();
            for (int i = 0; i < aggregates.size(); i++) {
                FirstOrderExpression aggregate = aggregates.get(i);
                Expression valueExpr = CompilerTools.buildGetFieldValueExpression(context,
                                                CompilerConstants.INTEGER_1,
                                                v.createRef(context, loc));
                valueExpr.setSourceLocation(loc);

                Token idx = getAggregateExprIndex(p, aggregate);

                Expression fieldExpr = CompilerTools.buildGetFieldValueExpression(context,
                                                (IntegerToken) idx,
                                                valueExpr);
                fieldExpr.setSourceLocation(loc);

                AggregateRewriter rw = OP_MAP.get(aggregate.getOperator());
                rw.rewriteMapClauseSeq(fieldExpr, partials);
            }
            Expression[] s2Args = new Expression[partials.size()];
            expr = CompilerTools.buildStreamTuple(context, loc, partials.toArray(s2Args));
            s2Args = new Expression[2];
            s2Args[0] = keyExpr;
            s2Args[1] = expr;
            Expression tuple = CompilerTools.buildStreamTuple(context, loc, s2Args);
            MapExpression me = new MapExpression(context, v, null, tuple);
            me.setSourceLocation(loc);
            mc.setFunction(me);
        }
        MapReduceExpression.ReduceClause rc = p.getReduceClause();
        int fieldCount = 0;
        for (int i = 0; i < aggregates.size(); i += 1) {
            FirstOrderExpression aggregate = aggregates.get(i);
            AggregateRewriter rw = OP_MAP.get(aggregate.getOperator());
            fieldCount += rw.rewriteReduceAggExpr(aggregate, rc, fieldCount);
        }

        XQueryType exprType = tc.returnType(expr);

        Substitution sub = new Substitution();
        InternalVariable newKey = (InternalVariable) rc.getVariableK().fullCopy(null);
        InternalVariable oldValue = rc.getVariableV();
        InternalVariable oldKey = rc.getVariableK();
        InternalVariable newValue = new InternalVariable(
                                    oldValue.getContext(),
                                    XQueryType.starOf(exprType),
                                    '\r');
        sub.put(oldKey, newKey);
        sub.put(oldValue, newValue);

        Expression re = rc.getFunction().copy(sub);
        rc = new MapReduceExpression.ReduceClause(newKey, newValue, re);
        p.setReduceClause(rc);

        //=====================================
        // build combiner
        final InternalVariable combineKey = (InternalVariable) newKey.fullCopy(null);
        final InternalVariable combineValue = (InternalVariable) newValue.fullCopy(null);
        Substitution s1 = new Substitution();
        s1.put(oldValue, combineValue);

        List<Expression> combined = new ArrayList<Expression>();
        for (int i = 0; i < aggregates.size(); i += 1) {
            FirstOrderExpression aggregate = aggregates.get(i);
            AggregateRewriter rw = OP_MAP.get(aggregate.getOperator());
            rw.createCombineClauseExpr(combineValue, combined);
        }

        Expression keyRef  = combineKey.createRef(context, loc);
        Expression tuple = CompilerTools.buildStreamTuple(context, loc,
               new Expression[] {
                   keyRef,
                   CompilerTools.buildStreamTuple(context, loc, combined.toArray(new Expression[combined.size()]))});
        p.setCombineClause(new MapReduceExpression.ReduceClause(combineKey, combineValue, tuple));
    }

    @Override
    public boolean isRunOnce() {
        return true;
    }

    interface AggregateRewriter {
        void rewriteMapClauseSeq(Expression e, List<Expression> partials );
        int rewriteReduceAggExpr(FirstOrderExpression aggregate, MapReduceExpression.ReduceClause rc, int fieldIndex);
        void createCombineClauseExpr(InternalVariable combineValue, List<Expression> l );
    }

    private static FirstOrderExpression foExpr(Operator op, Expression... args) {
        Context context = args[0].getContext();
        FirstOrderExpression e = new FirstOrderExpression(context, op, args);
        e.setSourceLocation(args[0].getSourceLocation());
        return e;
    }

    private static MapExpression forInVarGetField(InternalVariable tuples, int fieldIndex) {
        Context context = tuples.getContext();
        XQuerySourceLocation loc = tuples.getSourceLocation();
        ForLetVariable forv = new ForLetVariable(context, tuples.createRef(context), '\0');

        Expression sfe = forv.createRef(context);
        Expression field = CompilerTools.buildGetFieldValueExpression(context, fieldIndex, sfe);
        field.setSourceLocation(loc);
        MapExpression me = new MapExpression(context, forv, null, field);
        me.setSourceLocation(loc);
        return me;
    }

    private static class CommonRewriter implements AggregateRewriter {
        private Operator op;
        private Operator mergeOp;

        CommonRewriter(Operator op, Operator mergeOp) {
            this.op = op;
            this.mergeOp = mergeOp;
        }

        public void rewriteMapClauseSeq(Expression e, List<Expression> partials) {
            partials.add(foExpr(op, e));
        }

        public int rewriteReduceAggExpr(FirstOrderExpression aggregate, MapReduceExpression.ReduceClause rc, int fieldIndex) {
            FirstOrderExpression merged = foExpr(mergeOp, forInVarGetField(rc.getVariableV(), fieldIndex));
            Expression red = rc.getFunction();
            red.replaceDescendant(aggregate, merged);
            return 1;
        }

        public void createCombineClauseExpr(InternalVariable combineValue, List<Expression> l) {
            l.add(foExpr(mergeOp, forInVarGetField(combineValue, l.size())));
        }
    }

    private static class AvgRewriter implements AggregateRewriter {

        public void rewriteMapClauseSeq(Expression e, List<Expression> partials) {
            partials.add(foExpr(BaseContextOperators.SUM, e));
            partials.add(foExpr(BaseContextOperators.COUNT, e.copy()));
        }

        public int rewriteReduceAggExpr(FirstOrderExpression aggregate, MapReduceExpression.ReduceClause rc, int fieldIndex) {
            Context context = aggregate.getContext();
            MapExpression countFields = forInVarGetField(rc.getVariableV(), fieldIndex + 1);
            Expression count = foExpr(BaseContextOperators.SUM, countFields);

            ForLetVariable countVar = new ForLetVariable(context, count, '\u0001');

            MapExpression sumFields = forInVarGetField(rc.getVariableV(), fieldIndex);
            Expression total = foExpr(BaseContextOperators.SUM, sumFields);

            FirstOrderExpression average = foExpr(BaseContextOperators.GENERIC_DIVIDE,
                                                  total,
                                                  countVar.createRef(context));

            IfThenElseExpression ite = new IfThenElseExpression(
                                                context,
                                                isZero(countVar.createRef(context)),
                                                CompilerTools.generateEmptySeqExpr(context),
                                                average);

            LetExpression le = new LetExpression(context, countVar, ite);
            Expression red = rc.getFunction();
            red.replaceDescendant(aggregate, le);
            return 2;
        }

        private Expression isZero(Expression o) {
            ConstantExpression zero = new ConstantExpression(
                                      o.getContext(),
                                      BasicTokenFactory.INSTANCE.createInteger(0L));
            return foExpr(BaseContextOperators.INTEGER_EQ, o, zero);
        }

        public void createCombineClauseExpr(InternalVariable combineValue, List<Expression> l) {
            l.add(foExpr(BaseContextOperators.SUM, forInVarGetField(combineValue, l.size())));

            l.add(foExpr(BaseContextOperators.SUM, forInVarGetField(combineValue, l.size())));
        }
    }
}
