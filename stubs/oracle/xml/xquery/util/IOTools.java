// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public final class IOTools {
  public static final java.nio.charset.Charset UTF_8 = java.nio.charset.StandardCharsets.UTF_8;

  /** Closes c (if not null), ignoring any error. */
  public static void closeQuietly(Closeable c) {
    if (c != null) {
      try {
        c.close();
      } catch (IOException | RuntimeException e) {
        // ignored
      }
    }
  }

  /** Copies the stream to its end. */
  public static void copy(InputStream in, OutputStream out, byte[] buf) throws IOException {
    for (int n; (n = in.read(buf)) >= 0;) {
      out.write(buf, 0, n);
    }
  }

  /** Copies the reader to its end. */
  public static void copy(Reader in, StringBuilder out, char[] buf) throws IOException {
    for (int n; (n = in.read(buf)) >= 0;) {
      out.append(buf, 0, n);
    }
  }

  /** Fills buf as far as the stream goes; returns the number of bytes read (less only at the end). */
  public static int readAll(InputStream in, byte[] buf) throws IOException {
    int total = 0;
    while (total < buf.length) {
      int n = in.read(buf, total, buf.length - total);
      if (n < 0) {
        break;
      }
      total += n;
    }
    return total;
  }
}
