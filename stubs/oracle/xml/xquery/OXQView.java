// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery;

/** The engine-specific view of an XQJ connection. */
public final class OXQView {
  public static OXQConnection getConnection(Object xqjConnection) throws javax.xml.xquery.XQException {
    return (OXQConnection) xqjConnection;
  }
}
