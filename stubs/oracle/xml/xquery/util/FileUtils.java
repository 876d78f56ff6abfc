// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.util;

public final class FileUtils {
  /** Reads the whole reader into a string (the reader is not closed). */
  public static String slurpReader(java.io.Reader r) throws java.io.IOException {
    StringBuilder sb = new StringBuilder();
    IOTools.copy(r, sb, new char[8192]);
    return sb.toString();
  }
}
