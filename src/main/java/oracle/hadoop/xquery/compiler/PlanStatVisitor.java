/*
 * Walks a compiled expression tree, counting map-reduce expressions and how many of them have a
 * combine step, and reports both counts as Properties. The counters are never reset, so visiting
 * again with the same instance adds to the earlier totals.
 */
package oracle.hadoop.xquery.compiler;

import java.util.Properties;

import oracle.xml.xquery.compiler.Expression;
import oracle.xml.xquery.compiler.ExpressionVisitor;
import oracle.xml.xquery.compiler.MapReduceExpression;

public final class PlanStatVisitor extends ExpressionVisitor {
    private int m_mrExprCount;
    private int m_combineCount;

    /**
     * Only map-reduce nodes are counted, and each one increments the total by one, plus the
     * combine count when it has a combine.
     */
    public void visitMapReduceExpression(MapReduceExpression e) {
        ++m_mrExprCount;
        if (e.hasCombine()) {
            ++m_combineCount;
        }

        visitChildren(e); // count nested map-reduce expressions too
    }

    private void visitChildren(Expression expr) {
        for (Expression child : expr.getChildren()) {
            child.accept(this);
        }
    }

    /**
     * The counts are stored as strings, so getProperty can read them; for example, three
     * map-reduce expressions with one combine give "3" and "1".
     */
    public Properties getStats() {
        Properties out = new Properties();

        out.put("map-reduce", String.valueOf(m_mrExprCount));
        out.put("combine", String.valueOf(m_combineCount));

        return out;
    }
}
