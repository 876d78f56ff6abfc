// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.operators;

import java.util.LinkedHashSet;
import java.util.Set;
import oracle.xml.xquery.xdbc.Context;

/** The prolog of a module: its static context and the library modules it imports. */
public class UserProlog {
  private final Context context;
  private final Set<LibraryModule> imports = new LinkedHashSet<>();

  public UserProlog(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }

  public void addDependentModule(LibraryModule module) {
    imports.add(module);
  }

  /** The imported modules; transitive adds the modules those import, and so on. */
  public Set<LibraryModule> getDependentModules(boolean transitive) {
    Set<LibraryModule> result = new LinkedHashSet<>(imports);
    if (transitive) {
      for (LibraryModule m : imports) {
        if (m instanceof UserLibraryModule) {
          result.addAll(((UserLibraryModule) m).getProlog().getDependentModules(true));
        }
      }
    }
    return result;
  }
}
