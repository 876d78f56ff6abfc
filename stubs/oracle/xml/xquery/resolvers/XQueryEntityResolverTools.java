// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.resolvers;

import oracle.xml.xquery.OXQEntity;

public final class XQueryEntityResolverTools {
  public static void closeResources(OXQEntity e) {
  }
}
