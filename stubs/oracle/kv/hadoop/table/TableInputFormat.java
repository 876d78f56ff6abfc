// Stand-in for the key/value store client (oracle.kv.hadoop.table): the rows of a table as (primary key,
// row), in primary key order. The job configuration names the store (oracle.kv.kvstore, oracle.kv.hosts),
// the table (ParamConstant TABLE_NAME), an optional partial primary key (PRIMARY_KEY, JSON) and an optional
// field range (FIELD_RANGE, JSON: {"name":F,"start":V,"startInclusive":B,"end":V,"endInclusive":B}).
package oracle.kv.hadoop.table;

import java.io.IOException;
import java.util.List;

import oracle.kv.KVStore;
import oracle.kv.ParamConstant;
import oracle.kv.hadoop.KVInputFormatBase;
import oracle.kv.impl.TableAPIImpl;
import oracle.kv.table.PrimaryKey;
import oracle.kv.table.Row;
import oracle.kv.table.Table;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class TableInputFormat extends KVInputFormatBase<PrimaryKey, Row> {

  @Override
  public RecordReader<PrimaryKey, Row> createRecordReader(InputSplit split, TaskAttemptContext context) {
    return new TableRecordReader();
  }

  private static final class TableRecordReader extends RecordReader<PrimaryKey, Row> {

    private List<Row> rows;
    private int next;
    private Row current;

    /**
     * This stub ignores the split, loads every matching row into a list during initialize and
     * closes the store right away; the real reader iterates rows from the store over the
     * partitions that its split names.
     */
    @Override
    public void initialize(InputSplit split, TaskAttemptContext context) throws IOException {
      if (rows != null) {
        return;
      }
      Configuration conf = context.getConfiguration();
      String name = conf.get(ParamConstant.TABLE_NAME.getName());
      String key = conf.get(ParamConstant.PRIMARY_KEY.getName());
      KVStore store = openStore(conf);
      try {
        TableAPIImpl api = (TableAPIImpl) store.getTableAPI();
        Table table = name == null ? null : api.getTable(name);
        if (table == null) {
          throw new IOException("No table " + name);
        }
        rows = api.rows(table, key == null ? null : table.createPrimaryKeyFromJson(key, false),
            conf.get(ParamConstant.FIELD_RANGE.getName()));
      } catch (RuntimeException e) {
        throw new IOException(e);
      } finally {
        store.close();
      }
    }

    @Override
    public boolean nextKeyValue() {
      current = next < rows.size() ? rows.get(next++) : null;
      return current != null;
    }

    @Override
    public PrimaryKey getCurrentKey() {
      return current == null ? null : current.createPrimaryKey();
    }

    @Override
    public Row getCurrentValue() {
      return current;
    }

    @Override
    public float getProgress() {
      return rows == null || rows.isEmpty() ? 1f : next / (float) rows.size();
    }

    @Override
    public void close() {
    }
  }
}
