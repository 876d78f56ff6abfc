// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.resolvers;

import oracle.xml.xquery.OXQEntityLocator;

public class XQueryEntityLocator extends OXQEntityLocator {
  public XQueryEntityLocator(String namespace, String systemId) {
    super(namespace, systemId);
  }
}
