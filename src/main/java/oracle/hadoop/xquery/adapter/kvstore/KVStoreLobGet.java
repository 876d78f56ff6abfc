/*
 * Single-key lookup that reads a large object and returns its content as an input stream, so the
 * inherited deserializer binding consumes the stream.
 */
package oracle.hadoop.xquery.adapter.kvstore;

import oracle.kv.KVStore;
import oracle.kv.Key;
import oracle.kv.lob.InputStreamVersion;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/**
 * Retrieves a LOB from the KV store by key.
 */
public final class KVStoreLobGet extends KVStoreGet {
  //--------------------------------------------------------------------------
  // Constructor
  //--------------------------------------------------------------------------

  public KVStoreLobGet(Context context, Context staticContext, TokenIterator[] subIters) {
    super(context, staticContext, subIters);
  }

  //--------------------------------------------------------------------------
  // KVStoreGet override
  //--------------------------------------------------------------------------

  @Override
  protected Object get(KVStore store, Key key) {
    // A null result means no LOB exists under the key, and execute turns that into a null result.
    InputStreamVersion isv = store.getLOB(key, null, 0, null);
    return (isv != null) ? isv.getInputStream() : null;
  }
}
