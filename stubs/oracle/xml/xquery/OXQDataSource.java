// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery;

import java.util.Properties;
import oracle.xml.xquery.xdbcimpl.XDBCConnection;
import oracle.xml.xquery.xqjimpl.OXQCConnection;

/**
 * The XQJ data source: its properties (connection-mode, xquf-stream-put, ...) configure each
 * connection it opens.
 */
public class OXQDataSource {
  private final Properties properties = new Properties();

  public OXQDataSource() throws javax.xml.xquery.XQException {
  }

  public void setProperty(String name, String value) throws javax.xml.xquery.XQException {
    properties.setProperty(name, value);
  }

  /** A new OXQCConnection over a new engine connection. */
  public Object getConnection() throws javax.xml.xquery.XQException {
    Properties copy = new Properties();
    copy.putAll(properties);
    return new OXQCConnection(new XDBCConnection(copy));
  }
}
