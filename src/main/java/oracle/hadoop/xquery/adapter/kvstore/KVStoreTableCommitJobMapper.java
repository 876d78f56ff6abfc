package oracle.hadoop.xquery.adapter.kvstore;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.runtime.MRErrorRecovery;
import oracle.kv.KVStore;
import oracle.kv.table.Row;
import oracle.kv.table.Table;
import oracle.kv.table.TableAPI;
import oracle.xml.xquery.exceptions.XQueryException;

import org.apache.hadoop.mapreduce.Mapper;

/**
 * Inserts rows into KV store tables. The input file is a sequence file where
 * the key is the name of the output table and the value is the JSON text of
 * the row to be put into that table.
 */
public final class KVStoreTableCommitJobMapper
  extends KVStorePut.KVStoreCommitJobMapper
{
  @Override
  protected void runImpl(Mapper.Context context,
                         OXHConfiguration oxhcfg,
                         MRErrorRecovery errRecovery,
                         KVStore kvstore)
    throws IOException, InterruptedException, XQueryException
  {
    TableAPI tableAPI = kvstore.getTableAPI();

    // Starts as an immutable empty map. Every insert must go through putTable and keep its result,
    // because the first two map forms cannot be changed in place.
    Map<String, Table> tableCache = Collections.emptyMap();

    while (context.nextKeyValue()) {
      String tableName = context.getCurrentKey().toString();
      String primaryKeyAndValue = context.getCurrentValue().toString();

      // Only found tables are cached, so a missing table is looked up again for each of its
      // records.
      Table table = tableCache.get(tableName);
      if (table == null) {
        table = tableAPI.getTable(tableName);

        /* Skip record if table cannot be obtained */
        if (table == null) {
          errRecovery.trySkip(OXHException.KVST0022.
            create(oxhcfg.getSourceLocation(), tableName));
          continue;
        }

        tableCache = putTable(tableCache, tableName, table);
      }

      Row row;
      /* Create row from JSON encoding */
      try {
        // The JSON must hold the primary key fields and the values of one row of that table.
        row = table.createRowFromJson(primaryKeyAndValue, false);
      }
      catch (RuntimeException re) {
        errRecovery.trySkip(OXHException.KVST0026.
          create(oxhcfg.getSourceLocation(), re, primaryKeyAndValue));
        continue;
      }
      /* Put row into kvstore */
      try {
        // Overwrites any existing row, with no previous row returned and no write options.
        tableAPI.put(row, null, null);
      } catch (RuntimeException re) {
        // Any runtime failure of the put is offered to error recovery as KVST0020.
        errRecovery.trySkip(OXHException.KVST0020.
          create(oxhcfg.getSourceLocation(), re, re.toString()));
      }
    }
  }

  /**
   * Grows the cache as 0 entries to a singleton map, 1 to a HashMap copy, 2 or more to the same
   * HashMap updated in place.
   */
  private Map<String, Table> putTable(Map<String, Table> tableCache,
                                      String tableName,
                                      Table table)
  {
    switch (tableCache.size()) {
    case 0:
      return Collections.singletonMap(tableName, table);
    case 1:
      Map<String, Table> tbls = new HashMap<String, Table>(tableCache);
      tbls.put(tableName, table);
      return tbls;
    default:
      tableCache.put(tableName, table);
      return tableCache;
    }
  }
}
