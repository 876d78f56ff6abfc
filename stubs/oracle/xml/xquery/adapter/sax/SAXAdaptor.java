// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.adapter.sax;

public class SAXAdaptor extends org.xml.sax.helpers.DefaultHandler {
  public SAXAdaptor(SAXContentHandler handler, String systemId, boolean significantWS, boolean insignificantWS, boolean comments, boolean namespaces) {
  }
}
