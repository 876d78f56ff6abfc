// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.store;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.tokens.Identifier;
import oracle.xml.xquery.tokens.Token;

public interface DataSource {
  Identifier getFirstChild(Identifier id) throws XQueryException;

  Token getNode(Identifier id) throws XQueryException;
}
