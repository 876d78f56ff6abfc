// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

public class Substitution {
  public Substitution() {
  }

  public void put(Variable v, Expression e) {
  }

  public void clear() {
  }
}
