// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.tokens;

public interface BeginDocumentToken extends NodeToken {
  URIToken getBaseURI();

  URIToken getDocumentURI();
}
