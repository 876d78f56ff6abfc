// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.resolvers;

import java.io.Closeable;
import java.io.IOException;
import oracle.xml.xquery.OXQEntity;

public final class XQueryEntityResolverTools {
  /** Closes the resources enlisted with the entity (each once); failures to close are ignored. */
  public static void closeResources(OXQEntity e) {
    if (e == null) {
      return;
    }
    for (Closeable c : e.getCloseables()) {
      try {
        c.close();
      } catch (IOException ignored) {
        // nothing more can be done for a resource that is already finished with
      }
    }
    e.getCloseables().clear();
  }
}
