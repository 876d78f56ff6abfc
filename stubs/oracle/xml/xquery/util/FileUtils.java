// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.util;

public final class FileUtils {
  public static String slurpReader(java.io.Reader r) throws java.io.IOException {
    return null;
  }
}
