// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Small collection helpers. */
public final class CollectionTools {
  /** A mutable list of the given items. */
  @SafeVarargs
  public static <T> List<T> newList(T... items) {
    return new ArrayList<>(Arrays.asList(items));
  }

  /** An unmodifiable map of the pairs; an enum key type gives an EnumMap. */
  @SafeVarargs
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static <K,V> Map<K,V> unmodifiableMap(Class<K> keyType, Pair<K,V>... entries) {
    Map<K,V> map = keyType.isEnum() ? new EnumMap(keyType) : new HashMap<>();
    for (Pair<K,V> e : entries) {
      map.put(e.first(), e.second());
    }
    return Collections.unmodifiableMap(map);
  }

  /** Flattens a map into key1, value1, key2, value2, ... */
  public static String[] mapToArray(Map<String,String> map) {
    String[] array = new String[map.size() * 2];
    int i = 0;
    for (Map.Entry<String,String> e : map.entrySet()) {
      array[i++] = e.getKey();
      array[i++] = e.getValue();
    }
    return array;
  }

  /** The inverse of mapToArray: puts the pairs of the array into the map (null array: nothing). */
  public static void arrayToMap(String[] array, Map<String,String> map) {
    if (array == null) {
      return;
    }
    for (int i = 0; i + 1 < array.length; i += 2) {
      map.put(array[i], array[i + 1]);
    }
  }
}
