// Stand-in for the database loader (oracle.hadoop.loader), written from the project's callers.

package oracle.hadoop.loader.lib.output;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import oracle.hadoop.loader.LoaderMap;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroKey;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * Writes each record as one UTF-8 line (part-m-NNNNN in the output directory) with the loader map's
 * columns in map order, separated by oracle.hadoop.loader.output.fieldTerminator (default ",").
 * When oracle.hadoop.loader.output.initialFieldEncloser is set, each non-null value is enclosed
 * between it and oracle.hadoop.loader.output.trailingFieldEncloser (default: the initial one); with
 * oracle.hadoop.loader.output.escapeEnclosers=true a trailing encloser inside a value is doubled.
 * A null is an empty field, RAW is upper-case hex, every other value is its text (dates as xs:dateTime).
 */
public class DelimitedTextOutputFormat extends FileOutputFormat<AvroKey<GenericRecord>, NullWritable>
{
  static final String P = "oracle.hadoop.loader.output.";

  @Override
  public RecordWriter<AvroKey<GenericRecord>, NullWritable> getRecordWriter(TaskAttemptContext context)
    throws IOException
  {
    Configuration conf = context.getConfiguration();
    final LoaderMap map = LoaderMap.read(conf);
    final String terminator = conf.get(P + "fieldTerminator", ",");
    final String initial = conf.get(P + "initialFieldEncloser", "");
    final String trailing = conf.get(P + "trailingFieldEncloser", initial);
    final boolean escape = conf.getBoolean(P + "escapeEnclosers", false);

    Path file = getDefaultWorkFile(context, "");
    final Writer out = new OutputStreamWriter(file.getFileSystem(conf).create(file, false),
                                              StandardCharsets.UTF_8);
    return new RecordWriter<AvroKey<GenericRecord>, NullWritable>()
    {
      @Override
      public void write(AvroKey<GenericRecord> key, NullWritable value) throws IOException
      {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < map.size(); i++)
        {
          if (i > 0)
            line.append(terminator);
          Object v = map.value(key.datum(), i);
          if (v == null)
            continue;
          String s = v instanceof byte[] ? hex((byte[])v) : v.toString();
          if (initial.isEmpty())
            line.append(s);
          else
            line.append(initial)
                .append(escape && !trailing.isEmpty() ? s.replace(trailing, trailing + trailing) : s)
                .append(trailing);
        }
        out.write(line.append('\n').toString());
      }

      @Override
      public void close(TaskAttemptContext ctx) throws IOException
      {
        out.close();
      }
    };
  }

  static String hex(byte[] bytes)
  {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes)
      sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 15, 16)))
        .append(Character.toUpperCase(Character.forDigit(b & 15, 16)));
    return sb.toString();
  }
}
