/*
 * Shared base for the KV store serializer factories; each call returns a new KVStoreParameters.
 */
package oracle.hadoop.xquery.adapter.kvstore;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHParameters;

public abstract class KVStoreSerDeFactory implements OXHDataFormat.SerDeFactory
{
  @Override
  public OXHParameters createParameters()
  {
    return new KVStoreParameters();
  }
}
