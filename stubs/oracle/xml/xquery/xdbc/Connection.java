// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.xdbc;

import oracle.xml.xquery.OXQEntityResolver;

public interface Connection {
  ConnectionMode getConnectionMode();

  ConnectionContext getContext();

  void setEntityResolver(OXQEntityResolver resolver);
}
