// Stand-in for the key/value store client (oracle.kv.table): a table definition.
package oracle.kv.table;

public interface Table {

  /**
   * A row from a JSON object. Unknown fields, values of the wrong type or missing primary key fields give
   * IllegalArgumentException; with exact, every field must be present.
   */
  Row createRowFromJson(String jsonInput, boolean exact);

  /**
   * A primary key, maybe partial (its fields a leading part of the primary key), from a JSON object. Other
   * fields of the table are ignored unless exact is set; fields unknown to the table are an error.
   */
  PrimaryKey createPrimaryKeyFromJson(String jsonInput, boolean exact);
}
