// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.types;

import oracle.xml.xquery.exceptions.XQueryException;

public class XQueryTypeDocumentNode extends XQueryTypeNode {
  public static XQueryTypeDocumentNode of(XQueryType content) throws XQueryException {
    return null;
  }
}
