package oracle.hadoop.xquery.util;

import java.io.IOException;

  /**
   *   Common Interface for Hadoop Classes that are Closeable 
   *   with different signature, without the need to use 
   *   any version specific implementation 
   *   
   *   @see  org.apache.hadoop.mapreduce.RecordReader
   *   @see  org.apache.hadoop.mapreduce.RecordWriter
   */
public interface HadoopCloseable 
{
  /**
   * Declares both IOException and InterruptedException, so wrappers over Hadoop readers and
   * writers can share this one type.
   */
  public void close() throws IOException, InterruptedException;  
}
