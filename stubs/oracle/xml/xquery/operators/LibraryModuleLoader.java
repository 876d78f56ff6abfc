// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.operators;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbcimpl.XDBCConnection;

public class LibraryModuleLoader {
  /** Makes the module's functions visible to every query compiled on the context's connection. */
  public static void importModule(Context ctx, LibraryModule module) throws XQueryException {
    ((XDBCConnection) ctx.getConnectionContext().getConnection()).addModule(module);
  }
}
