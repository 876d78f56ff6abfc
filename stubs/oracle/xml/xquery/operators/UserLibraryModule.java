// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.operators;

import java.util.Collection;

/** A library module compiled from XQuery text ("module namespace ..."). */
public class UserLibraryModule extends LibraryModule {
  private final UserProlog prolog;

  public UserLibraryModule(UserProlog prolog) {
    this.prolog = prolog;
  }

  public UserProlog getProlog() {
    return prolog;
  }

  public Collection<Operator> getOperators() {
    return prolog.getContext().getOperatorManager().getLocalOperators();
  }
}
