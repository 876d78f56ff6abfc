// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.util;

public class MediaType {
  public static enum Base {
    APPLICATION_XML, ORACLE_CSX;
    public String toString(java.nio.charset.Charset cs) {
      return null;
    }
  }
}
