// Stand-in for the key/value store client (oracle.kv.impl): a store handle over a store directory (layout
// in oracle.kv.KVStoreFactory). Handles hold no resources, so any number may be open on one store;
// close() only ends this handle.
package oracle.kv.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import oracle.kv.Consistency;
import oracle.kv.Depth;
import oracle.kv.Durability;
import oracle.kv.FaultException;
import oracle.kv.KVStore;
import oracle.kv.Key;
import oracle.kv.KeyRange;
import oracle.kv.Value;
import oracle.kv.ValueVersion;
import oracle.kv.avro.AvroCatalog;
import oracle.kv.lob.InputStreamVersion;
import oracle.kv.table.TableAPI;

public final class KVStoreImpl implements KVStore {

  private final File dir;
  private final FileMap records;
  private final FileMap lobs;
  private volatile boolean closed;

  public KVStoreImpl(File dir) {
    this.dir = dir;
    this.records = new FileMap(new File(dir, "kv"));
    this.lobs = new FileMap(new File(dir, "lob"));
  }

  private void check() {
    if (closed) {
      throw new FaultException("The store handle is closed: " + dir, null);
    }
  }

  @Override
  public ValueVersion get(Key key) {
    check();
    byte[] data = records.get(key.toByteArray());
    return data == null ? null : new ValueVersion(Value.fromByteArray(data));
  }

  @Override
  public void put(Key key, Value value) {
    check();
    records.put(key.toByteArray(), value.toByteArray());
  }

  @Override
  public SortedSet<Key> multiGetKeys(Key parentKey, KeyRange subRange, Depth depth) {
    // Accepts a null parent or a partial major path, while the real client needs a parent with a
    // complete major path.
    check();
    TreeSet<Key> keys = new TreeSet<>();
    for (byte[] bytes : records.keys()) {
      Key key = Key.fromByteArray(bytes);
      if (selects(parentKey, subRange, depth, key)) {
        keys.add(key);
      }
    }
    return keys;
  }

  /** Whether an iteration under the parent key, by depth and sub-range, selects the key. */
  private static boolean selects(Key parent, KeyRange subRange, Depth depth, Key key) {
    List<String> path = key.getFullPath();
    List<String> parentPath = parent == null ? Collections.<String>emptyList() : parent.getFullPath();
    if (parent != null) {
      boolean sameMajor = parent.getMinorPath().isEmpty()
          ? startsWith(key.getMajorPath(), parent.getMajorPath())
          : key.getMajorPath().equals(parent.getMajorPath());
      if (!sameMajor || !startsWith(path, parentPath)) {
        return false;
      }
    }
    int extra = path.size() - parentPath.size();
    if (subRange != null && extra > 0 && !subRange.inRange(path.get(parentPath.size()))) {
      return false;
    }
    switch (depth == null ? Depth.PARENT_AND_DESCENDANTS : depth) {
      case CHILDREN_ONLY:
        return extra == 1;
      case DESCENDANTS_ONLY:
        return extra >= 1;
      case PARENT_AND_CHILDREN:
        return extra <= 1;
      default:
        return true;
    }
  }

  private static boolean startsWith(List<String> path, List<String> prefix) {
    return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
  }

  @Override
  public void putLOB(Key lobKey, InputStream lobStream, Durability durability, long lobTimeout,
      TimeUnit timeoutUnit) throws IOException {
    // Durability and the timeout are ignored, and the key is not checked for the LOB suffix
    // (".lob" by default) that the real client requires.
    check();
    lobs.put(lobKey.toByteArray(), lobStream);
  }

  @Override
  public InputStreamVersion getLOB(Key lobKey, Consistency consistency, long lobTimeout, TimeUnit timeoutUnit) {
    // Consistency and the timeout are ignored.
    check();
    InputStream in = lobs.open(lobKey.toByteArray());
    return in == null ? null : new InputStreamVersion(in);
  }

  @Override
  public AvroCatalog getAvroCatalog() {
    check();
    return new AvroCatalogImpl(new File(dir, "avro"));
  }

  @Override
  public TableAPI getTableAPI() {
    check();
    return new TableAPIImpl(new File(dir, "tables"));
  }

  @Override
  public void close() {
    closed = true;
  }
}
