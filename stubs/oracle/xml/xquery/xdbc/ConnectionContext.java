// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.xdbc;

import oracle.xml.xquery.xdbc.util.XQueryLogger;

/** The context of one connection: its settings and the product's connection extension. */
public class ConnectionContext extends Context {
  private Connection connection;
  private XQueryPragmaListener.Factory pragmaListenerFactory;

  public ConnectionContext(Context parent) {
    super(parent);
  }

  public Connection getConnection() {
    return connection;
  }

  public void setConnection(Connection connection) {
    this.connection = connection;
  }

  /** The stand-in logs nothing. */
  public void setLogger(XQueryLogger logger) {
  }

  public XQueryPragmaListener.Factory getPragmaListenerFactory() {
    return pragmaListenerFactory;
  }

  public void setPragmaListenerFactory(XQueryPragmaListener.Factory factory) {
    this.pragmaListenerFactory = factory;
  }
}
