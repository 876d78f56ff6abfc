/*
 * Collects Hadoop version-dependent calls in one place: builds task-attempt contexts with
 * TaskAttemptContextImpl from the mapreduce.task package, and reports custom text file delimiters
 * as supported.
 */
package oracle.hadoop.xquery.util;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;

/**
 * Utility for handling differences between versions of Hadoop.
 */
public class HadoopCompatibility
{
  public static TaskAttemptContext
    makeTaskAttemptContext(Configuration config, TaskAttemptID taskId)
  {
    return new TaskAttemptContextImpl(config, taskId);
  }

  public static boolean supportsCustomTextFileDelimiter()
  {
    // A fixed answer here; nothing is checked at runtime.
    return true;
  }
}
