// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.util;

import oracle.xml.xquery.exceptions.XQueryException;

public class ResourceCloser {
  public void beginScope() {
  }

  public void endScope() throws XQueryException {
  }

  public void registerResource(CloseableResource r) {
  }

  public void closeResource(CloseableResource... r) {
  }
}
