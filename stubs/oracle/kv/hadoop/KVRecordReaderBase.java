// Stand-in for the key/value store client (oracle.kv.hadoop): base of the readers over a store's records,
// in ascending key order. Subclasses turn the field current into their key and value. initialize may be
// called more than once; only the first call counts.
package oracle.kv.hadoop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.kv.Depth;
import oracle.kv.KVStore;
import oracle.kv.Key;
import oracle.kv.KeyRange;
import oracle.kv.KeyValueVersion;
import oracle.kv.ParamConstant;
import oracle.kv.ValueVersion;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public abstract class KVRecordReaderBase<K, V> extends RecordReader<K, V> {

  /** The current record, or null before the first and after the last. */
  protected KeyValueVersion current;

  private KVStore store;
  private List<Key> keys;
  private int next;

  @Override
  public void initialize(InputSplit split, TaskAttemptContext context) throws IOException {
    if (store != null) {
      return;
    }
    Configuration conf = context.getConfiguration();
    String parent = conf.get(ParamConstant.PARENT_KEY.getName());
    String depth = conf.get(ParamConstant.DEPTH.getName());
    String range = conf.get(ParamConstant.SUB_RANGE.getName());
    Key parentKey;
    Depth depthValue;
    KeyRange subRange;
    try {
      parentKey = parent == null ? null : Key.fromString(parent);
      depthValue = depth == null ? null : Depth.valueOf(depth);
      subRange = range == null ? null : KeyRange.fromString(range);
    } catch (IllegalArgumentException e) {
      throw new IOException(e);
    }
    store = KVInputFormatBase.openStore(conf);
    keys = new ArrayList<>(store.multiGetKeys(parentKey, subRange, depthValue));
  }

  @Override
  public boolean nextKeyValue() throws IOException {
    current = null;
    while (current == null && next < keys.size()) {
      Key key = keys.get(next++);
      ValueVersion vv = store.get(key);
      if (vv != null) {
        current = new KeyValueVersion(key, vv.getValue());
      }
    }
    return current != null;
  }

  @Override
  public float getProgress() {
    return keys == null || keys.isEmpty() ? 1f : next / (float) keys.size();
  }

  @Override
  public void close() {
    if (store != null) {
      store.close();
    }
  }
}
