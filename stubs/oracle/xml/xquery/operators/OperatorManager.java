// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.operators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import oracle.xml.xquery.tokens.QNameToken;

/** The functions of one module: those it declares and those of the modules it imports. */
public class OperatorManager {
  private final Map<String, Operator> local = new LinkedHashMap<>();
  private final List<LibraryModule> imports = new ArrayList<>();

  private static String key(String canonicalName, int arity) {
    return canonicalName + "#" + arity;
  }

  /** A function declared in this module, by name (its canonical string) and arity; null if none. */
  public Operator getLocalOperator(QNameToken name, int arity) {
    return local.get(key(name.canonicalString(), arity));
  }

  /** Declares op here; false if a function with its name and arity is already declared. */
  public boolean addLocalOperator(Operator op) {
    return local.putIfAbsent(key(op.getName().canonicalString(), op.getArity()), op) == null;
  }

  public Collection<Operator> getLocalOperators() {
    return local.values();
  }

  public void importModule(LibraryModule module) {
    imports.add(module);
  }

  /** A visible function: declared here, else in an imported module, else in one of the others given. */
  public Operator findOperator(QNameToken name, int arity, Collection<LibraryModule> others) {
    Operator op = getLocalOperator(name, arity);
    List<LibraryModule> modules = new ArrayList<>(imports);
    modules.addAll(others);
    for (int i = 0; op == null && i < modules.size(); i++) {
      for (Operator o : modules.get(i).getOperators()) {
        if (o.getArity() == arity && o.getName().canonicalString().equals(name.canonicalString())) {
          op = o;
          break;
        }
      }
    }
    return op;
  }
}
