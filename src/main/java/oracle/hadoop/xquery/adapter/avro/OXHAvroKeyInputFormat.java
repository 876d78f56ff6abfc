/*
 * Supplies a Hadoop input format that reads Avro container files and hands each record to the
 * mapper inside a key that also carries a schema. createRecordReader takes the input key schema
 * from the job configuration and passes it to the reader. During initialization, the reader notes
 * the file's writer schema and picks the schema the key will carry. It then refills one shared key
 * with the current record on each advance, and always reports a NullWritable value.
 */
package oracle.hadoop.xquery.adapter.avro;

import java.io.IOException;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.SeekableInput;
import org.apache.avro.io.DatumReader;
import org.apache.avro.mapred.AvroKey;
import org.apache.avro.mapreduce.AvroJob;
import org.apache.avro.mapreduce.AvroKeyInputFormat;
import org.apache.avro.mapreduce.AvroRecordReaderBase;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * Specialization of AvroKeyInputFormat that provides
 * a larger AvroKey.
 */
public class OXHAvroKeyInputFormat
    extends AvroKeyInputFormat<Object> {

    /**
     * Subclass of AvroKey with an added schema field.
     * The datum inherited from the parent is used for storing
     * the record that was read. This is not type safe.
     */
    public static class OXHAvroKey<T>
        extends AvroKey<T> {

        /**
         * Schema reported by schema(); fixed when the key is built, while the datum changes with
         * every record.
         */
        Schema m_schema;

        public OXHAvroKey(Schema schema) {
            // The datum starts out null and is only filled by the record reader's nextKeyValue.
            super(null);
            m_schema = schema;
        }

        public Schema schema() {
            return m_schema;
        }
    }

    /**
     * Subclass of AvroRecordReaderBase that returns an OXHAvroKey
     * rather than a AvroKey from the getCurrentKey function.
     */
    private static class OXHAvroKeyRecordReader<T>
        extends AvroRecordReaderBase<AvroKey<T>, NullWritable, T> {

        /**
         * One key instance serves the whole split; callers holding it across nextKeyValue calls
         * see its datum replaced.
         */
        private OXHAvroKey<T> m_key;
        private Schema m_writerSchema;
        private Schema m_readerSchema;

        public OXHAvroKeyRecordReader(Schema readerSchema) {
            super(readerSchema);
            m_readerSchema = readerSchema;
        }

        /** {@inheritDoc} */
        @Override
        public void initialize(InputSplit inputSplit,
                               TaskAttemptContext context)
            throws IOException, InterruptedException {

            // The base initialize opens the split through createAvroFileReader, which sets
            // m_writerSchema; it must therefore run before the schema choice below.
            super.initialize(inputSplit, context);
            // A configured input key schema wins; without one, the key carries the schema written
            // in the file.
            Schema schema =
            (m_readerSchema == null ? m_writerSchema : m_readerSchema);
            m_key = new OXHAvroKey<T>(schema);
        }

        /** {@inheritDoc} */
        @Override
        public boolean nextKeyValue()
            throws IOException, InterruptedException {
            boolean result = super.nextKeyValue();
            // The record is copied into the key after every advance, including the one that
            // returns false at the end of the split.
            m_key.datum(getCurrentRecord());
            return result;
        }

        /** {@inheritDoc} */
        @Override
        public AvroKey<T> getCurrentKey() {
            return m_key;
        }

        /** {@inheritDoc} */
        @Override
        public NullWritable getCurrentValue() {
            return NullWritable.get();
        }

        /** {@inheritDoc} */
        @Override
        protected DataFileReader<T>
            createAvroFileReader(SeekableInput input,
                                 DatumReader<T> datumReader)
            throws IOException {

            @SuppressWarnings("resource")
            DataFileReader<T> reader = new DataFileReader<T>(input, datumReader);
            // Kept so that initialize can fall back to the file's own schema when no reader schema
            // was configured.
            m_writerSchema = reader.getSchema();
            return reader;
        }
    }

    /** {@inheritDoc} */
    @SuppressWarnings("resource")
    @Override
    public RecordReader<AvroKey<Object>, NullWritable>
        createRecordReader(InputSplit inputSplit,
                           TaskAttemptContext context)
        throws IOException, InterruptedException {

        Configuration conf = context.getConfiguration();
        // May be null when the job sets no input key schema, in which case the reader uses each
        // file's writer schema.
        Schema schema = AvroJob.getInputKeySchema(conf);

        return new OXHAvroKeyRecordReader<Object>(schema);
    }
}
