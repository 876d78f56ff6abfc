// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

public abstract class GeneralFLWGDORExpression extends Expression {
  public static class JoinClause {
    public static boolean preservesVariablesFromRight(byte joinKind) {
      return false;
    }
  }
}
