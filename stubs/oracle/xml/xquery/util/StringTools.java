// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.util;

import java.util.Collection;

public final class StringTools {
  public static String truncate(String s, int max) {
    return null;
  }

  public static String toString(Collection<?> items, String separator) {
    return null;
  }
}
