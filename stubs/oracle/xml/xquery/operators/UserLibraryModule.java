// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.operators;

public class UserLibraryModule extends LibraryModule {
  public UserProlog getProlog() {
    return null;
  }
}
