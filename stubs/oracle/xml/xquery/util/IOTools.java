// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.util;

public final class IOTools {
  public static final java.nio.charset.Charset UTF_8 = java.nio.charset.StandardCharsets.UTF_8;

  public static void closeQuietly(java.io.Closeable c) {
  }

  public static void copy(java.io.InputStream in, java.io.OutputStream out, byte[] buf) throws java.io.IOException {
  }

  public static void copy(java.io.Reader in, StringBuilder out, char[] buf) throws java.io.IOException {
  }

  public static int readAll(java.io.InputStream in, byte[] buf) throws java.io.IOException {
    return 0;
  }
}
