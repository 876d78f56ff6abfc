// Stand-in for the key/value store client (oracle.kv): a handle on a store (see KVStoreFactory for where
// stores live). Iterations select keys under a parent key (null = the whole store) by Depth (null =
// PARENT_AND_DESCENDANTS) and by a KeyRange on the component right after the parent key (the parent itself
// is not subject to the range). LOBs live apart from the other records and are not iterated.
package oracle.kv;

import java.io.IOException;
import java.io.InputStream;
import java.util.SortedSet;
import java.util.concurrent.TimeUnit;

import oracle.kv.avro.AvroCatalog;
import oracle.kv.lob.InputStreamVersion;
import oracle.kv.table.TableAPI;

public interface KVStore {

  /** The value under the key, or null. */
  ValueVersion get(Key key);

  void put(Key key, Value value);

  SortedSet<Key> multiGetKeys(Key parentKey, KeyRange subRange, Depth depth);

  /** Reads the stream to its end and stores it under the key; the durability and timeout are ignored. */
  void putLOB(Key lobKey, InputStream lobStream, Durability durability, long lobTimeout,
      TimeUnit timeoutUnit) throws IOException;

  /** The LOB under the key, or null. */
  InputStreamVersion getLOB(Key lobKey, Consistency consistency, long lobTimeout, TimeUnit timeoutUnit);

  AvroCatalog getAvroCatalog();

  TableAPI getTableAPI();

  void close();
}
