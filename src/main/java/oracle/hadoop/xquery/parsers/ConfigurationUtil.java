package oracle.hadoop.xquery.parsers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Encodes split names, namespaces and entities as single configuration strings and back. Each
 * value is a comma-separated list of fields in which backslash escapes a comma or a backslash, so
 * any text (URIs, entity text, empty prefixes) survives the round trip.
 */
public final class ConfigurationUtil {
  private ConfigurationUtil() {
  }

  /** Each QName is written as three fields: namespace URI, local part, prefix. */
  public static String encodeQNames(Set<QName> names) {
    List<String> fields = new ArrayList<String>();
    for (QName name : names) {
      fields.add(name.getNamespaceURI());
      fields.add(name.getLocalPart());
      fields.add(name.getPrefix());
    }
    return join(fields);
  }

  public static Set<QName> decodeQNames(String value) {
    List<String> fields = split(value, 3);
    Set<QName> names = new HashSet<QName>();
    for (int i = 0; i < fields.size(); i += 3) {
      names.add(new QName(fields.get(i), fields.get(i + 1), fields.get(i + 2)));
    }
    return names;
  }

  /** Prefix to URI; the prefix may be "" for the default namespace. */
  public static String encodeNamespaces(Map<String, String> namespaces) {
    return encodeMap(namespaces);
  }

  public static Map<String, String> decodeNamespaces(String value) {
    return decodeMap(value);
  }

  /** Entity name to replacement text. */
  public static String encodeEntities(Map<String, String> entities) {
    return encodeMap(entities);
  }

  public static Map<String, String> decodeEntities(String value) {
    return decodeMap(value);
  }

  private static String encodeMap(Map<String, String> map) {
    List<String> fields = new ArrayList<String>();
    for (Map.Entry<String, String> e : map.entrySet()) {
      fields.add(e.getKey());
      fields.add(e.getValue());
    }
    return join(fields);
  }

  private static Map<String, String> decodeMap(String value) {
    List<String> fields = split(value, 2);
    Map<String, String> map = new HashMap<String, String>();
    for (int i = 0; i < fields.size(); i += 2) {
      map.put(fields.get(i), fields.get(i + 1));
    }
    return map;
  }

  private static String join(List<String> fields) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < fields.size(); i++) {
      if (i > 0) {
        sb.append(',');
      }
      String field = fields.get(i);
      for (int j = 0; j < field.length(); j++) {
        char c = field.charAt(j);
        if (c == ',' || c == '\\') {
          sb.append('\\');
        }
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Splits an encoded value into its fields. "" is the empty list; the field count must be a
   * multiple of group.
   */
  private static List<String> split(String value, int group) {
    List<String> fields = new ArrayList<String>();
    if (value.isEmpty()) {
      return fields;
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\\' && i + 1 < value.length()) {
        sb.append(value.charAt(++i));
      } else if (c == ',') {
        fields.add(sb.toString());
        sb.setLength(0);
      } else {
        sb.append(c);
      }
    }
    fields.add(sb.toString());
    if (fields.size() % group != 0) {
      throw new IllegalArgumentException(value);
    }
    return fields;
  }
}
