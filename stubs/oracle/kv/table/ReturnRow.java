// Stand-in for the key/value store client (oracle.kv.table): a previous row to return (the callers pass null).
package oracle.kv.table;

public interface ReturnRow extends Row {
}
