// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.xqjimpl;

import oracle.xml.xquery.OXQConnection;
import oracle.xml.xquery.xdbc.Connection;

/** An XQJ connection over an engine connection, with its static context settings. */
public class OXQCConnection implements OXQCDataFactory, OXQConnection {
  private final Connection connection;
  private OXQCStaticContext staticContext = new OXQCStaticContext();
  private OXQCStaticContext moduleStaticContext;

  public OXQCConnection(Connection connection) {
    this.connection = connection;
  }

  public Connection getXDBCConnection() {
    return connection;
  }

  public Object getStaticContext() throws javax.xml.xquery.XQException {
    return staticContext;
  }

  public void setStaticContext(OXQCStaticContext sc) throws javax.xml.xquery.XQException {
    this.staticContext = sc;
  }

  /** The static context that imported library modules are compiled with. */
  public OXQCStaticContext getModuleStaticContext() {
    return moduleStaticContext != null ? moduleStaticContext : staticContext;
  }

  public void setModuleStaticContext(OXQCStaticContext sc) throws javax.xml.xquery.XQException {
    this.moduleStaticContext = sc;
  }
}
