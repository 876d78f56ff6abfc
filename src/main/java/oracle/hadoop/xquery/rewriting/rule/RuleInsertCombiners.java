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

        Expression expr2;
        while ((expr2 = queue.pollFirst()) != null) {
            FirstOrderExpression fe = findAggregateExpr(p, expr2);
            if (fe != null) {
                aggregates.add(fe);
            }
            else {
                queue.addAll(expr2.getChildren());
            }
        }

        int na = aggregates.size();
        if (na != 0 && na == red.computeOccurences(reduce.getVariableV(), na + 1)) { /* +1 to prevent early exit */

            addCombiner(p, aggregates, data.getTypeChecker());
            return pass(0, p);
        }
        return fail(3);
    }

    private static FirstOrderExpression findAggregateExpr(MapReduceExpression p, Expression expr2) {
        Operator op = CompilerTools.getOperatorIfFirstOrderExpr(expr2);
        if (op == null)
            return null;

        FirstOrderExpression res = (FirstOrderExpression)expr2;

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

            Expression e1  = CompilerTools.buildGetFieldValueExpression(context,
                                            CompilerConstants.INTEGER_0,
                                            v.createRef(context, loc));
            e1.setSourceLocation(loc);

            List<Expression> ll = new ArrayList<Expression>();
            for (int i = 0; i < aggregates.size(); i++) {
                FirstOrderExpression aggregate = aggregates.get(i);
                Expression e2 = CompilerTools.buildGetFieldValueExpression(context,
                                                CompilerConstants.INTEGER_1,
                                                v.createRef(context, loc));
                e2.setSourceLocation(loc);

                Token idx = getAggregateExprIndex(p, aggregate);

                Expression e3 = CompilerTools.buildGetFieldValueExpression(context,
                                                (IntegerToken) idx,
                                                e2);
                e3.setSourceLocation(loc);

                AggregateRewriter rw = OP_MAP.get(aggregate.getOperator());
                rw.rewriteMapClauseSeq(e3, ll);
            }
            Expression[] s2Args = new Expression[ll.size()];
            expr = CompilerTools.buildStreamTuple(context, loc, ll.toArray(s2Args));
            s2Args = new Expression[2];
            s2Args[0] = e1;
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
        InternalVariable v1 = (InternalVariable) rc.getVariableK().fullCopy(null);
        InternalVariable v2 = rc.getVariableV();
        InternalVariable v3 = rc.getVariableK();
        InternalVariable vn = new InternalVariable(
                                    v2.getContext(),
                                    XQueryType.starOf(exprType),
                                    '\r');
        sub.put(v3, v1);
        sub.put(v2, vn);

        Expression re = rc.getFunction().copy(sub);
        rc = new MapReduceExpression.ReduceClause(v1, vn, re);
        p.setReduceClause(rc);

        //=====================================
        // build combiner
        final InternalVariable v_k = (InternalVariable) v1.fullCopy(null);
        final InternalVariable v_v = (InternalVariable) vn.fullCopy(null);
        Substitution s1 = new Substitution();
        s1.put(v2, v_v);

        List<Expression> cl = new ArrayList<Expression>();
        for (int i = 0; i < aggregates.size(); i += 1) {
            FirstOrderExpression aggregate = aggregates.get(i);
            AggregateRewriter rw = OP_MAP.get(aggregate.getOperator());
            rw.createCombineClauseExpr(v_v, cl);
        }

        Expression stvk  = v_k.createRef(context, loc);
        Expression tuple = CompilerTools.buildStreamTuple(context, loc,
               new Expression[] {
                   stvk,
                   CompilerTools.buildStreamTuple(context, loc, cl.toArray(new Expression[cl.size()]))});
        p.setCombineClause(new MapReduceExpression.ReduceClause(v_k, v_v, tuple));
    }

    @Override
    public boolean isRunOnce() {
        return true;
    }

    interface AggregateRewriter {
        void rewriteMapClauseSeq(Expression e, List<Expression> ll );
        int rewriteReduceAggExpr(FirstOrderExpression aggregate, MapReduceExpression.ReduceClause rc, int fieldIndex);
        void createCombineClauseExpr(InternalVariable v_v, List<Expression> l );
    }

    private static FirstOrderExpression foExpr(Operator op, Expression... args) {
        Context context = args[0].getContext();
        FirstOrderExpression e = new FirstOrderExpression(context, op, args);
        e.setSourceLocation(args[0].getSourceLocation());
        return e;
    }

    private static MapExpression forInVarGetField(InternalVariable v_v, int fieldIndex) {
        Context context = v_v.getContext();
        XQuerySourceLocation loc = v_v.getSourceLocation();
        ForLetVariable forv = new ForLetVariable(context, v_v.createRef(context), '\0');

        Expression sfe = forv.createRef(context);
        Expression e1 = CompilerTools.buildGetFieldValueExpression(context, fieldIndex, sfe);
        e1.setSourceLocation(loc);
        MapExpression me = new MapExpression(context, forv, null, e1);
        me.setSourceLocation(loc);
        return me;
    }

    private static class CommonRewriter implements AggregateRewriter {
        private Operator op;
        private Operator op2;

        CommonRewriter(Operator op, Operator op2) {
            this.op = op;
            this.op2 = op2;
        }

        public void rewriteMapClauseSeq(Expression e, List<Expression> ll) {
            ll.add(foExpr(op, e));
        }

        public int rewriteReduceAggExpr(FirstOrderExpression aggregate, MapReduceExpression.ReduceClause rc, int fieldIndex) {
            FirstOrderExpression e4 = foExpr(op2, forInVarGetField(rc.getVariableV(), fieldIndex));
            Expression red = rc.getFunction();
            red.replaceDescendant(aggregate, e4);
            return 1;
        }

        public void createCombineClauseExpr(InternalVariable v_v, List<Expression> l) {
            l.add(foExpr(op2, forInVarGetField(v_v, l.size())));
        }
    }

    private static class AvgRewriter implements AggregateRewriter {

        public void rewriteMapClauseSeq(Expression e, List<Expression> ll) {
            ll.add(foExpr(BaseContextOperators.SUM, e));
            ll.add(foExpr(BaseContextOperators.COUNT, e.copy()));
        }

        public int rewriteReduceAggExpr(FirstOrderExpression aggregate, MapReduceExpression.ReduceClause rc, int fieldIndex) {
            Context context = aggregate.getContext();
            MapExpression f0 = forInVarGetField(rc.getVariableV(), fieldIndex + 1);
            Expression sum = foExpr(BaseContextOperators.SUM, f0);

            ForLetVariable lv = new ForLetVariable(context, sum, '\u0001');

            MapExpression e9 = forInVarGetField(rc.getVariableV(), fieldIndex);
            Expression sum2 = foExpr(BaseContextOperators.SUM, e9);

            FirstOrderExpression e = foExpr(BaseContextOperators.GENERIC_DIVIDE,
                                            sum2,
                                            lv.createRef(context));

            IfThenElseExpression ite = new IfThenElseExpression(
                                                context,
                                                isZero(lv.createRef(context)),
                                                CompilerTools.generateEmptySeqExpr(context),
                                                e);

            LetExpression le = new LetExpression(context, lv, ite);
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

        public void createCombineClauseExpr(InternalVariable v_v, List<Expression> l) {
            l.add(foExpr(BaseContextOperators.SUM, forInVarGetField(v_v, l.size())));

            l.add(foExpr(BaseContextOperators.SUM, forInVarGetField(v_v, l.size())));
        }
    }
}
