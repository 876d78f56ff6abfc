package oracle.hadoop.xquery.rewriting.rule;

import oracle.xml.xquery.rewriting.rule.RuleAssignJoinImplementationsBasic;

/**
 * Same as the base but limits the number of conjuncts
 * used by index joins.
 */
public final class RuleAssignJoinImplementationsMR extends RuleAssignJoinImplementationsBasic {

    /**
     * Index joins may use at most one conjunct.
     */
    @Override
    protected int getIndexJoinConjunctLimit() {
        return 1;
    }
}
