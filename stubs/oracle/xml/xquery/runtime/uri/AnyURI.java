// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.uri;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.xdbc.Context;

/** An xs:anyURI value. */
public class AnyURI {
  private final String uri;

  public AnyURI(String uri) {
    this.uri = uri;
  }

  public AnyURI resolveAgainstBaseURI(Context ctx) throws XQueryException {
    return null;
  }

  public String serialize() {
    return uri;
  }

  @Override
  public String toString() {
    return uri;
  }
}
