// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.typing;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.tokens.Token;

/** A cast of atomic values to one type. */
public abstract class Cast {
  protected Cast() {
  }

  /** The value cast to the target type (null for null). */
  public abstract Token cast(Token t) throws XQueryException;
}
