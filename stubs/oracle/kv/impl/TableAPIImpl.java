// Stand-in for the key/value store client (oracle.kv.impl): the tables of a store. Table NAME is defined by
// the file tables/NAME.json, e.g. {"fields":{"id":"INTEGER","name":"STRING"},"primaryKey":["id"]} (field
// types STRING, INTEGER, LONG, FLOAT, DOUBLE, BOOLEAN, in any case; the fields in table order). Its rows are
// kept in tables/NAME/, one file per row, under the row's primary key as compact JSON.
package oracle.kv.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.kv.FaultException;
import oracle.kv.table.PrimaryKey;
import oracle.kv.table.ReadOptions;
import oracle.kv.table.ReturnRow;
import oracle.kv.table.Row;
import oracle.kv.table.Table;
import oracle.kv.table.TableAPI;
import oracle.kv.table.WriteOptions;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.BooleanNode;
import org.codehaus.jackson.node.DoubleNode;
import org.codehaus.jackson.node.LongNode;
import org.codehaus.jackson.node.NullNode;
import org.codehaus.jackson.node.ObjectNode;

public final class TableAPIImpl implements TableAPI {

  private static final ObjectMapper JSON = new ObjectMapper();
  private static final List<String> TYPES = List.of("STRING", "INTEGER", "LONG", "FLOAT", "DOUBLE", "BOOLEAN");

  private final File dir;

  public TableAPIImpl(File dir) {
    this.dir = dir;
  }

  @Override
  public Table getTable(String tableName) {
    File def = new File(dir, tableName + ".json");
    if (!tableName.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*") || !def.isFile()) {
      return null;
    }
    try {
      return new TableImpl(tableName, JSON.readTree(def), new FileMap(new File(dir, tableName)));
    } catch (IOException | RuntimeException e) {
      throw new FaultException("Bad table definition " + def + ": " + e.getMessage(), e);
    }
  }

  /**
   * The readOptions argument is ignored here, so it has no effect on the read; in the real client,
   * ReadOptions carry the consistency and timeout used for the read.
   */
  @Override
  public Row get(PrimaryKey key, ReadOptions readOptions) {
    RowImpl pk = (RowImpl) key;
    if (pk.values.size() != pk.table.primaryKey.size()) {
      throw new IllegalArgumentException("Incomplete primary key: " + pk.toJsonString(false));
    }
    byte[] data = pk.table.rows.get(pk.toJsonString(false).getBytes(StandardCharsets.UTF_8));
    return data == null ? null : pk.table.createRowFromJson(new String(data, StandardCharsets.UTF_8), false);
  }

  /**
   * The prevRow and writeOptions arguments are ignored here and nothing is returned, so a
   * ReturnRow passed in is never filled; the real client can fill a ReturnRow with the previous
   * row and returns the Version of the written row.
   */
  @Override
  public void put(Row row, ReturnRow prevRow, WriteOptions writeOptions) {
    RowImpl r = (RowImpl) row;
    r.table.rows.put(r.createPrimaryKey().toJsonString(false).getBytes(StandardCharsets.UTF_8),
        r.toJsonString(false).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The rows of the key's table whose primary key starts with the (maybe partial) key, in primary key
   * order, restricted by a field range given as JSON:
   * {"name":FIELD,"start":V,"startInclusive":B,"end":V,"endInclusive":B} (absent bound = unbounded, absent
   * flag = true). IllegalArgumentException for a bad range.
   */
  public List<Row> rows(Table table, PrimaryKey key, String fieldRangeJson) {
    TableImpl t = (TableImpl) table;
    JsonNode range = fieldRangeJson == null ? null : parse(fieldRangeJson);
    String field = null;
    JsonNode start = null;
    JsonNode end = null;
    if (range != null) {
      JsonNode name = range.get("name");
      field = name == null ? null : name.getTextValue();
      if (field == null || !t.types.containsKey(field)) {
        throw new IllegalArgumentException("Field range needs the name of a field: " + fieldRangeJson);
      }
      start = range.has("start") ? t.value(field, range.get("start")) : null;
      end = range.has("end") ? t.value(field, range.get("end")) : null;
    }
    List<RowImpl> rows = new ArrayList<>();
    for (byte[] k : t.rows.keys()) {
      byte[] data = t.rows.get(k);
      if (data == null) {
        continue;
      }
      RowImpl row = t.createRowFromJson(new String(data, StandardCharsets.UTF_8), false);
      boolean keep = true;
      if (key != null) {
        for (Map.Entry<String, JsonNode> e : ((RowImpl) key).values.entrySet()) {
          keep &= compare(row.values.get(e.getKey()), e.getValue()) == 0;
        }
      }
      if (range != null) {
        JsonNode v = row.values.get(field);
        keep &= v != null && (start == null || within(compare(v, start), range.get("startInclusive")))
            && (end == null || within(-compare(v, end), range.get("endInclusive")));
      }
      if (keep) {
        rows.add(row);
      }
    }
    rows.sort((a, b) -> {
      for (String f : t.primaryKey) {
        int cmp = compare(a.values.get(f), b.values.get(f));
        if (cmp != 0) {
          return cmp;
        }
      }
      return 0;
    });
    return new ArrayList<Row>(rows);
  }

  private static boolean within(int cmp, JsonNode inclusive) {
    return cmp > 0 || (cmp == 0 && (inclusive == null || inclusive.getBooleanValue()));
  }

  private static int compare(JsonNode a, JsonNode b) {
    if (a == null || b == null) {
      return a == b ? 0 : a == null ? -1 : 1;
    }
    if (a.isIntegralNumber() && b.isIntegralNumber()) {
      return Long.compare(a.getLongValue(), b.getLongValue());
    }
    if (a.isNumber() && b.isNumber()) {
      return Double.compare(a.getDoubleValue(), b.getDoubleValue());
    }
    if (a.isBoolean() && b.isBoolean()) {
      return Boolean.compare(a.getBooleanValue(), b.getBooleanValue());
    }
    return a.asText().compareTo(b.asText());
  }

  /** The JSON object in the text; IllegalArgumentException if it is not one. */
  public static ObjectNode parse(String json) {
    JsonNode node;
    try {
      node = json == null ? null : JSON.readTree(json);
    } catch (IOException e) {
      throw new IllegalArgumentException("Bad JSON: " + json, e);
    }
    if (node == null || !node.isObject()) {
      throw new IllegalArgumentException("Not a JSON object: " + json);
    }
    return (ObjectNode) node;
  }

  private static final class TableImpl implements Table {

    final String name;
    final Map<String, String> types = new LinkedHashMap<>();
    final List<String> primaryKey = new ArrayList<>();
    final FileMap rows;

    TableImpl(String name, JsonNode def, FileMap rows) {
      this.name = name;
      this.rows = rows;
      JsonNode fields = def.get("fields");
      JsonNode pk = def.get("primaryKey");
      if (fields == null || !fields.isObject() || fields.size() == 0 || pk == null || !pk.isArray()
          || pk.size() == 0) {
        throw new IllegalArgumentException("needs \"fields\" (an object) and \"primaryKey\" (an array)");
      }
      for (Iterator<Map.Entry<String, JsonNode>> i = fields.getFields(); i.hasNext();) {
        Map.Entry<String, JsonNode> f = i.next();
        String type = f.getValue().asText().toUpperCase();
        if (!TYPES.contains(type)) {
          throw new IllegalArgumentException("unknown type " + f.getValue() + " of field " + f.getKey());
        }
        types.put(f.getKey(), type);
      }
      for (JsonNode f : pk) {
        if (!types.containsKey(f.asText())) {
          throw new IllegalArgumentException("primary key field " + f + " is not a field");
        }
        primaryKey.add(f.asText());
      }
    }

    /** The value checked against the field's type. */
    JsonNode value(String field, JsonNode v) {
      String type = types.get(field);
      if (v.isNull() && !primaryKey.contains(field)) {
        return v;
      }
      switch (type) {
        case "STRING":
          if (v.isTextual()) {
            return v;
          }
          break;
        case "INTEGER":
          if (v.isInt()) {
            return v;
          }
          break;
        case "LONG":
          if (v.isInt() || v.isLong()) {
            return LongNode.valueOf(v.getLongValue());
          }
          break;
        case "FLOAT":
          if (v.isNumber()) {
            return DoubleNode.valueOf(Double.parseDouble(Float.toString((float) v.getDoubleValue())));
          }
          break;
        case "DOUBLE":
          if (v.isNumber()) {
            return DoubleNode.valueOf(v.getDoubleValue());
          }
          break;
        default:
          if (v.isBoolean()) {
            return BooleanNode.valueOf(v.getBooleanValue());
          }
      }
      throw new IllegalArgumentException("Table " + name + ", field " + field + ": not a " + type + ": " + v);
    }

    /** The fields of the JSON object that belong to the row or key, in table order. */
    private Map<String, JsonNode> values(String json, boolean key, boolean exact) {
      ObjectNode in = parse(json);
      for (Iterator<String> i = in.getFieldNames(); i.hasNext();) {
        String f = i.next();
        if (!types.containsKey(f) || (key && exact && !primaryKey.contains(f))) {
          throw new IllegalArgumentException("Table " + name + " has no " + (key ? "key " : "") + "field " + f);
        }
      }
      Map<String, JsonNode> values = new LinkedHashMap<>();
      for (String f : key ? primaryKey : types.keySet()) {
        if (in.has(f)) {
          values.put(f, value(f, in.get(f)));
        } else if (exact || (!key && primaryKey.contains(f))) {
          throw new IllegalArgumentException("Table " + name + ": field " + f + " is missing");
        } else if (!key) {
          values.put(f, NullNode.getInstance());
        }
      }
      return values;
    }

    @Override
    public RowImpl createRowFromJson(String jsonInput, boolean exact) {
      return new RowImpl(this, values(jsonInput, false, exact));
    }

    @Override
    public PrimaryKey createPrimaryKeyFromJson(String jsonInput, boolean exact) {
      Map<String, JsonNode> values = values(jsonInput, true, exact);
      if (!primaryKey.subList(0, values.size()).equals(new ArrayList<>(values.keySet()))) {
        throw new IllegalArgumentException("Table " + name + ": key fields must be a leading part of "
            + primaryKey + ": " + jsonInput);
      }
      return new RowImpl(this, values);
    }
  }

  private static final class RowImpl implements PrimaryKey {

    final TableImpl table;
    final Map<String, JsonNode> values;

    RowImpl(TableImpl table, Map<String, JsonNode> values) {
      this.table = table;
      this.values = values;
    }

    @Override
    public String toJsonString(boolean pretty) {
      ObjectNode out = JSON.createObjectNode();
      for (Map.Entry<String, JsonNode> e : values.entrySet()) {
        out.put(e.getKey(), e.getValue());
      }
      try {
        return pretty ? JSON.writerWithDefaultPrettyPrinter().writeValueAsString(out) : JSON.writeValueAsString(out);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public PrimaryKey createPrimaryKey() {
      Map<String, JsonNode> key = new LinkedHashMap<>();
      for (String f : table.primaryKey) {
        if (values.containsKey(f)) {
          key.put(f, values.get(f));
        }
      }
      return new RowImpl(table, key);
    }
  }
}
