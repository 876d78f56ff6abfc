// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.util;

import oracle.xml.xquery.exceptions.XQueryException;

public interface CloseableResource {
  void close() throws XQueryException;
}
