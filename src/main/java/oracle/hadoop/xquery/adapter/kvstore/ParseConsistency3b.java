/*
 * Turns a consistency setting string into a Consistency on the store configuration.
 */
package oracle.hadoop.xquery.adapter.kvstore;

import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.util.Procedure;
import oracle.kv.Consistency;
import oracle.kv.KVStoreConfig;
import oracle.kv.impl.util.ExternalDataSourceUtils;
import oracle.xml.xquery.exceptions.XQueryException;

/**
 * Parses the consistency setting with ExternalDataSourceUtils and sets it
 * on the KVStore configuration.
 */
public final class ParseConsistency3b implements Procedure {

  @Override
  public void execute(Object config, Object value) throws XQueryException {
    try {
      Consistency val = ExternalDataSourceUtils.parseConsistency((String) value);
      ((KVStoreConfig)config).setConsistency(val);
    }
    catch (RuntimeException e) {
      // Both casts sit inside the try, so a non-String value or a config that is not a
      // KVStoreConfig is reported as KVST0021 with the original value, just like a parse failure.
      throw OXHException.KVST0021.create(e, value);
    }
  }
}
