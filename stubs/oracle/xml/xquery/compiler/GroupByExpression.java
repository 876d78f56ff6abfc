// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import java.util.List;

public class GroupByExpression extends Expression {
  public ForLetVariable getVariable() {
    return null;
  }

  public List<ForLetVariable> getGroupbyVariables() {
    return null;
  }

  public List<ForLetVariable> getFDVariables() {
    return null;
  }

  public Expression getReturn() {
    return null;
  }

  public GroupVariable getGroupVariable() {
    return null;
  }

  public char getExpressionKind() {
    return '\u0015';
  }
}
