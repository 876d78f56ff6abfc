// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery;

public abstract class OXQEntityResolver {
  public OXQEntityResolver() {
  }

  public abstract OXQEntity resolveEntity(OXQEntityKind kind, OXQEntityLocator locator, OXQEntityResolverRequestOptions options) throws javax.xml.xquery.XQException, java.io.IOException;
}
