// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.types;

import oracle.xml.xquery.exceptions.XQueryException;

/** document-node(E): a document whose content is one element of type E. */
public class XQueryTypeDocumentNode extends XQueryTypeNode {
  private final XQueryType content;

  private XQueryTypeDocumentNode(XQueryType content) {
    this.content = content;
  }

  public static XQueryTypeDocumentNode of(XQueryType content) throws XQueryException {
    return new XQueryTypeDocumentNode(content);
  }

  XQueryType toType() {
    return XQueryType.document(content);
  }
}
