// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import java.util.IdentityHashMap;
import java.util.Map;

/** Variables mapped to what replaces their references in a copy: another variable or an expression. */
public class Substitution {
  private final Map<Variable, Expression> map = new IdentityHashMap<>();

  public Substitution() {
  }

  public void put(Variable v, Expression e) {
    map.put(v, e);
  }

  public Expression get(Variable v) {
    return map.get(v);
  }

  public void clear() {
    map.clear();
  }
}
