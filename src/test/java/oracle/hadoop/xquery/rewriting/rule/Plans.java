package oracle.hadoop.xquery.rewriting.rule;

import oracle.xml.xquery.compiler.ConstantExpression;
import oracle.xml.xquery.compiler.Expression;
import oracle.xml.xquery.compiler.FirstOrderExpression;
import oracle.xml.xquery.compiler.ForLetVariable;
import oracle.xml.xquery.compiler.MapExpression;
import oracle.xml.xquery.compiler.MapReduceExpression;
import oracle.xml.xquery.compiler.TypeChecker;
import oracle.xml.xquery.compiler.Variable;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.rewriting.framework.AbstractBottomUpRule;
import oracle.xml.xquery.rewriting.framework.AbstractTopDownRule;
import oracle.xml.xquery.rewriting.framework.Optimizer;
import oracle.xml.xquery.rewriting.framework.OptimizerData;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.xdbc.Context;

/**
 * Builds small query plans from the engine's expression classes for the rule tests, and runs
 * rules over them.
 */
final class Plans
{
    static final Context CTX = new Context(Context.staticContext);

    private Plans()
    {
    }

    /** The MapReduce source the first rule makes of an input: for $s in input return $s. */
    static MapReduceExpression source(String input)
    {
        ForLetVariable s = var(constant(input));
        return new MapReduceExpression(CTX, s, ref(s));
    }

    static Expression constant(String value)
    {
        return new ConstantExpression(CTX, BasicTokenFactory.INSTANCE.createString(value));
    }

    /** A for variable over the sequence. */
    static ForLetVariable var(Expression sequence)
    {
        return new ForLetVariable(CTX, sequence, '\0');
    }

    static Expression ref(Variable v)
    {
        return v.createRef(CTX);
    }

    static Expression call(Operator op, Expression... args)
    {
        return new FirstOrderExpression(CTX, op, args);
    }

    /** for $v in sequence return function($v) */
    static Expression map(ForLetVariable v, Expression function)
    {
        return new MapExpression(CTX, v, null, function);
    }

    /** The plan as text, calls without namespace, "source a" for source("a"). */
    static String text(Expression plan)
    {
        return plan.toString().replaceAll("call \\{[^}]*\\}", "")
            .replaceAll("map-reduce clauses=1 keys=0 fd=0\\(for \\$\\d+\\(const 3075:(\\w+)\\), \\$\\d+\\)", "source $1");
    }

    /** The plan after the rules, run in order as the optimizer runs them. */
    static Expression optimize(Expression plan, Object... rules) throws Exception
    {
        Optimizer o = new Optimizer(new OptimizerData(plan, new TypeChecker()));
        for (Object rule : rules)
        {
            if (rule instanceof AbstractTopDownRule)
            {
                o.run((AbstractTopDownRule) rule);
            }
            else
            {
                o.run((AbstractBottomUpRule) rule);
            }
        }
        return o.getPlan();
    }
}
