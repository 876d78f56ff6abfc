// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.rewriting.rule;

public class RuleAssignJoinImplementationsBasic {
  public RuleAssignJoinImplementationsBasic() {
  }

  protected int getIndexJoinConjunctLimit() {
    return 0;
  }
}
