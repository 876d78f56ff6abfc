// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.tokens.xquf;

import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.types.XQueryUpdateType;

public interface BeginPutToken extends Token {
  String getURI();

  XQueryUpdateType getUpdateType();
}
