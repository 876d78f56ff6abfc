// Stand-in for the key/value store client (oracle.kv): a range of values for the key component that follows
// a parent key, either a prefix or start/end bounds (null = unbounded) with inclusive flags.
// String form (toString/fromString) is JSON: {"prefix":"p"} or
// {"start":"a","startInclusive":true,"end":"b","endInclusive":false} (absent bound = unbounded,
// absent flag = true).
package oracle.kv;

import oracle.kv.impl.TableAPIImpl;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

public class KeyRange {

  private static final ObjectMapper JSON = new ObjectMapper();

  private final String start;
  private final boolean startInclusive;
  private final String end;
  private final boolean endInclusive;
  private final boolean prefix;

  public KeyRange(String prefix) {
    if (prefix == null) {
      throw new IllegalArgumentException("null prefix");
    }
    this.start = this.end = prefix;
    this.startInclusive = this.endInclusive = this.prefix = true;
  }

  public KeyRange(String start, boolean startInclusive, String end, boolean endInclusive) {
    if (start == null && end == null) {
      throw new IllegalArgumentException("A key range needs a start or an end");
    }
    if (start != null && end != null) {
      int cmp = start.compareTo(end);
      if (cmp > 0 || (cmp == 0 && !(startInclusive && endInclusive))) {
        throw new IllegalArgumentException("Empty key range: " + start + ", " + end);
      }
    }
    this.start = start;
    this.startInclusive = startInclusive;
    this.end = end;
    this.endInclusive = endInclusive;
    this.prefix = false;
  }

  /** Whether a key component lies in this range. */
  public boolean inRange(String component) {
    if (prefix) {
      return component.startsWith(start);
    }
    if (start != null) {
      int cmp = component.compareTo(start);
      if (cmp < 0 || (cmp == 0 && !startInclusive)) {
        return false;
      }
    }
    if (end != null) {
      int cmp = component.compareTo(end);
      if (cmp > 0 || (cmp == 0 && !endInclusive)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    ObjectNode node = JSON.createObjectNode();
    if (prefix) {
      node.put("prefix", start);
    } else {
      if (start != null) {
        node.put("start", start);
        node.put("startInclusive", startInclusive);
      }
      if (end != null) {
        node.put("end", end);
        node.put("endInclusive", endInclusive);
      }
    }
    return node.toString();
  }

  public static KeyRange fromString(String str) {
    ObjectNode node = TableAPIImpl.parse(str);
    if (node.has("prefix")) {
      return new KeyRange(text(node, "prefix", str));
    }
    return new KeyRange(text(node, "start", str), flag(node, "startInclusive", str),
        text(node, "end", str), flag(node, "endInclusive", str));
  }

  private static String text(JsonNode node, String name, String str) {
    JsonNode v = node.get(name);
    if (v != null && !v.isTextual()) {
      throw new IllegalArgumentException("Bad key range, " + name + " must be a string: " + str);
    }
    return v == null ? null : v.getTextValue();
  }

  private static boolean flag(JsonNode node, String name, String str) {
    JsonNode v = node.get(name);
    if (v != null && !v.isBoolean()) {
      throw new IllegalArgumentException("Bad key range, " + name + " must be a boolean: " + str);
    }
    return v == null || v.getBooleanValue();
  }
}
