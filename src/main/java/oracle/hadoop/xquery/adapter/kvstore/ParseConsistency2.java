/*
 * Parses a consistency string with the NoSQL external-table Utils helper and sets it on the
 * KVStoreConfig; any runtime failure, including either cast, is rethrown as KVST0021 carrying the
 * original value.
 */
package oracle.hadoop.xquery.adapter.kvstore;

import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.util.Procedure;
import oracle.kv.Consistency;
import oracle.kv.KVStoreConfig;
import oracle.kv.impl.util.exttab.Utils;
import oracle.xml.xquery.exceptions.XQueryException;

public final class ParseConsistency2 implements Procedure {

  @Override
  public void execute(Object config, Object value) throws XQueryException {
    try {
      Consistency val = Utils.parseConsistency((String) value);
      ((KVStoreConfig)config).setConsistency(val);
    }
    catch (RuntimeException e) {
      throw OXHException.KVST0021.create(e, value);
    }
  }
}
