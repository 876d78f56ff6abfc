// Stand-in for the key/value store client (oracle.kv.table): a row holding only primary key fields.
package oracle.kv.table;

public interface PrimaryKey extends Row {
}
