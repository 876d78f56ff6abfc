// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.adapter.sax;

import oracle.xml.xquery.context.NamespaceContext;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.NodeToken;
import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.tokens.StringToken;
import oracle.xml.xquery.tokens.URIToken;
import oracle.xml.xquery.types.XQueryTypeProfile;

public interface SAXContentHandler<D extends NodeToken, E extends NodeToken> {
  D beginDocument(URIToken baseURI, URIToken documentURI) throws XQueryException;

  void endDocument() throws XQueryException;

  E beginElement(QNameToken name, XQueryTypeProfile type, NamespaceContext ns, boolean nilled) throws XQueryException;

  void endElement() throws XQueryException;

  void attribute(QNameToken name, StringToken namespaceURI, AtomicToken value) throws XQueryException;

  void text(char[] chars) throws XQueryException;

  void processingInstruction(QNameToken target, StringToken data) throws XQueryException;

  void comment(StringToken data) throws XQueryException;
}
