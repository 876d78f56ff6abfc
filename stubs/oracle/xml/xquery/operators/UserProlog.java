// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.operators;

import java.util.Set;
import oracle.xml.xquery.xdbc.Context;

public class UserProlog {
  public Context getContext() {
    return null;
  }

  public Set<LibraryModule> getDependentModules(boolean transitive) {
    return null;
  }
}
