// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

public class VariableRef extends Expression {
  public char getExpressionKind() {
    return '\u0007';
  }
}
