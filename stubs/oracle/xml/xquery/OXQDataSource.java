// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery;

public class OXQDataSource {
  private final java.util.Properties properties = new java.util.Properties();

  public OXQDataSource() throws javax.xml.xquery.XQException {
  }

  public String getProperty(String name) {
    return properties.getProperty(name);
  }

  public void setProperty(String name, String value) throws javax.xml.xquery.XQException {
    properties.setProperty(name, value);
  }

  public Object getConnection() throws javax.xml.xquery.XQException {
    return null;
  }
}
