// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.util;

import java.util.Collection;

public final class StringTools {
  /** s cut to at most max characters, ending with "..." when cut. */
  public static String truncate(String s, int max) {
    if (s == null || s.length() <= max) {
      return s;
    }
    return s.substring(0, Math.max(0, max - 3)) + "...";
  }

  /** The items' strings joined by the separator. */
  public static String toString(Collection<?> items, String separator) {
    StringBuilder sb = new StringBuilder();
    for (Object item : items) {
      if (sb.length() > 0) {
        sb.append(separator);
      }
      sb.append(item);
    }
    return sb.toString();
  }
}
