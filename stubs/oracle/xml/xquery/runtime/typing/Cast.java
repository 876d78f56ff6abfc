// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.typing;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.tokens.Token;

public abstract class Cast {
  protected Cast() {
  }

  public Token cast(Token t) throws XQueryException {
    return null;
  }
}
