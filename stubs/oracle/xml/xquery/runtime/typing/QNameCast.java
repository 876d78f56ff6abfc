// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.typing;

import oracle.xml.xquery.context.NamespaceContext;
import oracle.xml.xquery.schema.SimpleXMLValidator;
import oracle.xml.xquery.tokens.TokenFactory;

public class QNameCast extends Cast {
  public QNameCast(SimpleXMLValidator v, TokenFactory tf, NamespaceContext ns) {
  }
}
