// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.operators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import oracle.xml.xquery.resolvers.XQueryEntityLocator;

public class BuiltInLibraryModule extends LibraryModule {
  private final List<Operator> operators = new ArrayList<>();

  public BuiltInLibraryModule(XQueryEntityLocator locator) {
  }

  /** The stand-in does not use it: a module is usable once imported. */
  public void setLoaded(boolean loaded) {
  }

  public void addOperator(Operator op) {
    operators.add(op);
  }

  public Collection<Operator> getOperators() {
    return operators;
  }
}
