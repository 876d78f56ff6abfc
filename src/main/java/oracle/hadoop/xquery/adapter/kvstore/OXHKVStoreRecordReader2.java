package oracle.hadoop.xquery.adapter.kvstore;

import java.io.IOException;

import oracle.kv.Key;
import oracle.kv.Value;
import oracle.kv.hadoop.KVRecordReaderBase;

/**
 * Record reader for KVStore that implements getCurrentKey and
 * getCurrentValue for Key and Value.
 */
public final class OXHKVStoreRecordReader2 extends KVRecordReaderBase<Key, Value> {

  @Override
  public Key getCurrentKey() throws IOException, InterruptedException {
    // Both getters return null instead of failing while there is no current record.
    return current != null ? current.getKey() : null;
  }

  @Override
  public Value getCurrentValue() throws IOException, InterruptedException {
    return current != null ? current.getValue() : null;
  }
}
