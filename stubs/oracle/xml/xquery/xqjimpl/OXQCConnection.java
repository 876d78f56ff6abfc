// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.xqjimpl;

import oracle.xml.xquery.OXQConnection;
import oracle.xml.xquery.xdbc.Connection;

/** An XQJ connection over an engine connection, with its static context settings. */
public class OXQCConnection implements OXQCDataFactory, OXQConnection {
  private final Connection connection;
  private OXQCStaticContext staticContext = new OXQCStaticContext();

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

  /** Library modules are compiled with the statement's static context, so nothing is kept here. */
  public void setModuleStaticContext(OXQCStaticContext sc) throws javax.xml.xquery.XQException {
  }
}
