// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.util;

/** Media types of the serialization methods. */
public class MediaType {
  public static enum Base {
    APPLICATION_XML("application/xml"), ORACLE_CSX("application/vnd.oracle.csx");

    private final String type;

    Base(String type) {
      this.type = type;
    }

    @Override
    public String toString() {
      return type;
    }

    /** The media type with a charset parameter (none when cs is null). */
    public String toString(java.nio.charset.Charset cs) {
      return cs == null ? type : type + ";charset=" + cs.name();
    }
  }
}
