// Stand-in for the database loader (oracle.hadoop.loader), written from the project's callers.

package oracle.hadoop.loader.lib.input;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapreduce.AvroKeyInputFormat;

/**
 * Reads Avro container files (as written by AvroKeyOutputFormat) as (AvroKey&lt;GenericRecord&gt;,
 * NullWritable) records, each with the schema the file was written with.
 */
public class AvroInputFormat extends AvroKeyInputFormat<GenericRecord>
{
}
