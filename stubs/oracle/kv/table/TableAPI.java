// Stand-in for the key/value store client (oracle.kv.table): access to the store's tables (see
// oracle.kv.KVStoreFactory for how a table is defined).
package oracle.kv.table;

public interface TableAPI {

  /** The table of that name, or null if it is not defined. */
  Table getTable(String tableName);

  /** The row with that (complete) primary key, or null. */
  Row get(PrimaryKey key, ReadOptions readOptions);

  /** Stores the row, replacing any row with the same primary key. */
  void put(Row row, ReturnRow prevRow, WriteOptions writeOptions);
}
