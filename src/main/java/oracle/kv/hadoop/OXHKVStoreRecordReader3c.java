package oracle.kv.hadoop;

import java.io.IOException;

import oracle.kv.Key;
import oracle.kv.Value;

/**
 * A KV RecordReader that passes the Key and Value of the current record
 * to the downstream Mapper's map method.
 */
public final class OXHKVStoreRecordReader3c 
    extends KVRecordReaderBase<Key, Value> {

    /**
     * @see org.apache.hadoop.mapreduce.RecordReader#getCurrentKey
     * @see KVRecordReaderBase#current
     */
    @Override
    public Key getCurrentKey()  throws IOException, InterruptedException {
        // With no current record, return null rather than throw, so callers see null instead of a
        // NullPointerException.
        return (current != null) ? current.getKey() : null;
    }

    /**
     * @see org.apache.hadoop.mapreduce.RecordReader#getCurrentValue
     * @see KVRecordReaderBase#current
     */
    @Override
    public Value getCurrentValue()  throws IOException, InterruptedException {
        // Same null guard as the key, so key and value are null together.
        return (current != null) ? current.getValue() : null;
    }

}
