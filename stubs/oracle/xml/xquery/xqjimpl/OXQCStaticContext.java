// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.xqjimpl;

/** XQJ static context settings: declared namespaces and base URI. */
public class OXQCStaticContext {
  private final java.util.Map<String, String> namespaces = new java.util.LinkedHashMap<>();
  private String baseURI;

  public java.util.Map<String, String> getNamespaces() {
    return namespaces;
  }

  public void declareNamespace(String prefix, String uri) throws javax.xml.xquery.XQException {
    namespaces.put(prefix, uri);
  }

  public String getBaseURI() {
    return baseURI;
  }

  public void setBaseURI(String uri) throws javax.xml.xquery.XQException {
    this.baseURI = uri;
  }

  /** The stand-in binds in one way only. */
  public void setBindingMode(int mode) throws javax.xml.xquery.XQException {
  }
}
