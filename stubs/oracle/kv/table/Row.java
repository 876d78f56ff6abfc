// Stand-in for the key/value store client (oracle.kv.table): a table row.
package oracle.kv.table;

public interface Row {

  /** The fields in table order as JSON (a row shows absent fields as null). */
  String toJsonString(boolean pretty);

  /** The primary key of this row. */
  PrimaryKey createPrimaryKey();
}
