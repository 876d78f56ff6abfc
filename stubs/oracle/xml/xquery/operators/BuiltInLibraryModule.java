// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.operators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import oracle.xml.xquery.resolvers.XQueryEntityLocator;

public class BuiltInLibraryModule extends LibraryModule {
  private final XQueryEntityLocator locator;
  private final List<Operator> operators = new ArrayList<>();
  private boolean loaded;

  public BuiltInLibraryModule(XQueryEntityLocator locator) {
    this.locator = locator;
  }

  public XQueryEntityLocator getLocator() {
    return locator;
  }

  public boolean isLoaded() {
    return loaded;
  }

  public void setLoaded(boolean loaded) {
    this.loaded = loaded;
  }

  public void addOperator(Operator op) {
    operators.add(op);
  }

  public Collection<Operator> getOperators() {
    return operators;
  }
}
