// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.uri;

import java.io.File;
import java.net.URI;
import oracle.xml.xquery.exceptions.XQueryDynamicException;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.xdbc.Context;

/** An xs:anyURI value. */
public class AnyURI {
  private final String uri;

  public AnyURI(String uri) {
    this.uri = uri;
  }

  /**
   * This URI resolved against the static base URI; the stand-in's base URI is the working
   * directory (the one the application declares).
   */
  public AnyURI resolveAgainstBaseURI(Context ctx) throws XQueryException {
    try {
      URI u = new URI(uri);
      return u.isAbsolute() ? this : new AnyURI(new File("").getAbsoluteFile().toURI().resolve(u).toString());
    } catch (java.net.URISyntaxException e) {
      throw XQueryDynamicException.CAST_INVALID_VALUE.create(e, uri, "xs:anyURI");
    }
  }

  public String serialize() {
    return uri;
  }

  @Override
  public String toString() {
    return uri;
  }
}
