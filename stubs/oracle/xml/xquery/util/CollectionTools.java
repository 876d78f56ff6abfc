// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.util;

import java.util.List;
import java.util.Map;

public final class CollectionTools {
  public static <T> List<T> newList(T... items) {
    return null;
  }

  public static <K,V> Map<K,V> unmodifiableMap(Class<K> keyType, Pair<K,V>... entries) {
    return null;
  }

  public static String[] mapToArray(Map<String,String> map) {
    return null;
  }

  public static void arrayToMap(String[] array, Map<String,String> map) {
  }
}
