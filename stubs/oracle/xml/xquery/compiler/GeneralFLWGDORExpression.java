// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

public abstract class GeneralFLWGDORExpression {
  public static class JoinClause {
    /** True when the right side's variables are visible in the return: inner (0) and left outer (1) joins. */
    public static boolean preservesVariablesFromRight(byte joinKind) {
      return joinKind == 0 || joinKind == 1;
    }
  }
}
