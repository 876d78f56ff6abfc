// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.operators;

public abstract class LibraryModule {
  protected LibraryModule() {
  }
}
