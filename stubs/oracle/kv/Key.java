// Stand-in for the key/value store client (oracle.kv): a record key, made of a major path and an optional
// minor path of string components. String form: "/maj1/maj2/-/min1/min2", with '/', '%' and control
// characters in a component written as %XX, and a component that is exactly "-" written as %2D.
// The byte form is the UTF-8 of the string form.
package oracle.kv;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Key implements Comparable<Key> {

  private final List<String> major;
  private final List<String> minor;

  private Key(List<String> major, List<String> minor) {
    for (List<String> path : List.of(major, minor)) {
      for (String c : path) {
        if (c == null || c.isEmpty()) {
          throw new IllegalArgumentException("Key component must not be null or empty");
        }
      }
    }
    this.major = Collections.unmodifiableList(new ArrayList<>(major));
    this.minor = Collections.unmodifiableList(new ArrayList<>(minor));
  }

  public List<String> getMajorPath() {
    return major;
  }

  public List<String> getMinorPath() {
    return minor;
  }

  /** The major path followed by the minor path. */
  public List<String> getFullPath() {
    List<String> full = new ArrayList<>(major);
    full.addAll(minor);
    return full;
  }

  public static Key fromString(String str) {
    if (str == null || !str.startsWith("/")) {
      throw new IllegalArgumentException("Key must begin with '/': " + str);
    }
    List<String> maj = new ArrayList<>();
    List<String> min = null;
    if (str.length() > 1) {
      for (String c : str.substring(1).split("/", -1)) {
        if (c.equals("-")) {
          if (min != null) {
            throw new IllegalArgumentException("Key has more than one minor path separator: " + str);
          }
          min = new ArrayList<>();
        } else {
          (min != null ? min : maj).add(decode(c, str));
        }
      }
    }
    return new Key(maj, min == null ? Collections.<String>emptyList() : min);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (String c : major) {
      encode(sb.append('/'), c);
    }
    if (!minor.isEmpty()) {
      sb.append("/-");
      for (String c : minor) {
        encode(sb.append('/'), c);
      }
    }
    return sb.length() == 0 ? "/" : sb.toString();
  }

  public byte[] toByteArray() {
    return toString().getBytes(StandardCharsets.UTF_8);
  }

  public static Key fromByteArray(byte[] bytes) {
    return fromString(new String(bytes, StandardCharsets.UTF_8));
  }

  private static void encode(StringBuilder sb, String c) {
    if (c.equals("-")) {
      sb.append("%2D");
      return;
    }
    for (int i = 0; i < c.length(); i++) {
      char ch = c.charAt(i);
      if (ch == '/' || ch == '%' || ch < 0x20 || ch == 0x7f) {
        sb.append(String.format("%%%02X", (int) ch));
      } else {
        sb.append(ch);
      }
    }
  }

  private static String decode(String c, String whole) {
    if (c.indexOf('%') < 0) {
      return c;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int i = 0;
    while (i < c.length()) {
      int p = c.indexOf('%', i);
      int end = p < 0 ? c.length() : p;
      out.writeBytes(c.substring(i, end).getBytes(StandardCharsets.UTF_8));
      if (p < 0) {
        break;
      }
      int hi = p + 2 < c.length() ? Character.digit(c.charAt(p + 1), 16) : -1;
      int lo = hi >= 0 ? Character.digit(c.charAt(p + 2), 16) : -1;
      if (lo < 0) {
        throw new IllegalArgumentException("Bad escape in key: " + whole);
      }
      out.write(hi * 16 + lo);
      i = p + 3;
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  /** Major paths first, component by component (a path sorts before its extensions), then minor paths. */
  @Override
  public int compareTo(Key other) {
    int cmp = compare(major, other.major);
    return cmp != 0 ? cmp : compare(minor, other.minor);
  }

  private static int compare(List<String> a, List<String> b) {
    for (int i = 0; i < a.size() && i < b.size(); i++) {
      int cmp = a.get(i).compareTo(b.get(i));
      if (cmp != 0) {
        return cmp;
      }
    }
    return Integer.compare(a.size(), b.size());
  }
}
