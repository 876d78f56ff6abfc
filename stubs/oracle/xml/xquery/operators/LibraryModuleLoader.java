// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.operators;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.xdbc.Context;

public class LibraryModuleLoader {
  public static void importModule(Context ctx, LibraryModule module) throws XQueryException {
  }
}
