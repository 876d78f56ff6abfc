// Stand-in for the key/value store client (oracle.kv.avro): the store's Avro schemas and the bindings that
// turn generic records into values and back.
package oracle.kv.avro;

import java.util.Map;

import org.apache.avro.Schema;

public interface AvroCatalog {

  /** Full schema name to schema, for every schema in the catalog. */
  Map<String, Schema> getCurrentSchemas();

  /** A binding for records of one schema. */
  GenericAvroBinding getGenericBinding(Schema schema);

  /** A binding for records of any of the given schemas (keyed by full name, as getCurrentSchemas gives them). */
  GenericAvroBinding getGenericMultiBinding(Map<String, Schema> schemas);
}
