package oracle.hadoop.xquery.runtime;

import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * Output format of the jobs that write the query results. The results are written by the
 * record writers of the put functions (MRQueryWriter), into the work directory of the task
 * attempt; this format creates no file itself, but keeps the FileOutputFormat output check and
 * the FileOutputCommitter that promotes those files to the output directory.
 */
public final class OXHNullOutputFormat<K, V> extends MRJobConfigurator.OXHFileOutputFormat<K, V> {

  @Override
  public RecordWriter<K, V> getRecordWriter(TaskAttemptContext context) {
    return new RecordWriter<K, V>() {
      @Override
      public void write(K key, V value) {
        // Discarded: tasks of a final job write their results through the put record writers.
      }

      @Override
      public void close(TaskAttemptContext context) {
      }
    };
  }
}
