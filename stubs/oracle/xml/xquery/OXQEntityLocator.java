// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery;

/** Where an entity is looked for: its system id (a URI) and, for modules, its namespace. */
public class OXQEntityLocator {
  private String namespace;
  private String systemId;

  protected OXQEntityLocator(String namespace, String systemId) {
    this.namespace = namespace;
    this.systemId = systemId;
  }

  public String getSystemId() {
    return systemId;
  }

  public java.net.URI getSystemIdAsURI() {
    return systemId == null ? null : java.net.URI.create(systemId);
  }

  public String getNamespace() {
    return namespace;
  }
}
