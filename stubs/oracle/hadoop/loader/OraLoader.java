// Stand-in for the database loader (oracle.hadoop.loader), written from the project's callers.

package oracle.hadoop.loader;

import oracle.hadoop.loader.lib.input.AvroInputFormat;

import org.apache.avro.generic.GenericData;
import org.apache.avro.mapreduce.AvroJob;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.MRJobConfig;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.util.Tool;

/**
 * The loader tool. It takes everything from its configuration (arguments are ignored): the input
 * paths (Avro container files; the input format defaults to AvroInputFormat), the output format
 * class (lib.output.DelimitedTextOutputFormat, JDBCOutputFormat, OCIOutputFormat or
 * DataPumpOutputFormat), the output path and the loader map file (OraLoaderConf.PROPERTY.LOADER_MAP_FILE).
 * It runs a map-only job whose records go as they are to the output format, which maps them to
 * table columns with the loader map. Returns 0 when the job succeeded, 1 otherwise.
 */
public class OraLoader extends Configured implements Tool
{
  @Override
  public int run(String[] args) throws Exception
  {
    Configuration conf = getConf();
    LoaderMap.read(conf); // fail before the job when the map is missing or bad
    if (conf.get(MRJobConfig.OUTPUT_FORMAT_CLASS_ATTR) == null)
      throw new IllegalArgumentException("OraLoader: no output format class is set");

    Job job = Job.getInstance(conf, "OraLoader");
    job.setJarByClass(OraLoader.class);
    if (conf.get(MRJobConfig.INPUT_FORMAT_CLASS_ATTR) == null)
      job.setInputFormatClass(AvroInputFormat.class);
    AvroJob.setDataModelClass(job, GenericData.class);
    job.getConfiguration().unset("avro.schema.input.key"); // read with each file's own schema
    job.setMapperClass(Mapper.class);
    job.setNumReduceTasks(0);
    return job.waitForCompletion(true) ? 0 : 1;
  }
}
