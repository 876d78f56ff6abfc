// Stand-in for the database loader (oracle.hadoop.loader), written from the project's callers.

package oracle.hadoop.loader.lib.output;

import java.io.IOException;

import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/** Refused: the stand-in does not write Data Pump files. The job fails when it is submitted. */
public class DataPumpOutputFormat extends OutputFormat<Object, Object>
{
  static final String MESSAGE =
    "the database loader stand-in does not write Data Pump files (output type \"datapump\"); "
    + "use \"text\", \"jdbc\" or \"oci\"";

  @Override
  public void checkOutputSpecs(JobContext context) throws IOException
  {
    throw new IOException(MESSAGE);
  }

  @Override
  public RecordWriter<Object, Object> getRecordWriter(TaskAttemptContext context) throws IOException
  {
    throw new IOException(MESSAGE);
  }

  @Override
  public OutputCommitter getOutputCommitter(TaskAttemptContext context) throws IOException
  {
    throw new IOException(MESSAGE);
  }
}
