// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.operators;

import java.util.Collection;

/** A module whose functions an importing module can call. */
public abstract class LibraryModule {
  protected LibraryModule() {
  }

  public abstract Collection<Operator> getOperators();
}
