package oracle.hadoop.xquery.adapter.avro;

import java.io.IOException;
import java.util.List;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHNoURIPut;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.adapter.OXHPut;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.operators.OXHOperatorKind;
import oracle.hadoop.xquery.runtime.MRWorkerContext;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.runtime.node.DeflateRec;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.mapred.AvroKey;
import org.apache.avro.mapreduce.AvroJob;
import org.apache.avro.mapreduce.AvroKeyOutputFormat;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

//--------------------------------------------------------------------------------------

/**
 * AVRO_FILE PUT adapter
 * <p/>
 * {@code fn:put} function signature: <br/><br/>
 * {@code fn:put($items as item()*) external;}
 * <p/>
 * {@code fn:put} adapter invocation example:
 * <pre>
 * {@code
 * fn:put(fn:collection())
 * }
 * </pre>
 */
public class AvroFilePut extends OXHNoURIPut {

    /**
     * Constructor.
     *
     * @param context Context
     * @param staticContext Context
     * @param args Arguments
     */
    public AvroFilePut(Context context, Context staticContext, TokenIterator[] args) {
        super(context, staticContext, args);
    }

    /**
     * Factory for Avro PUT. Its parameters are created with kind PUT, so loadMaster requires a
     * schema.
     */
    public static final class AvroFileSerializerFactory implements OXHDataFormat.SerializerFactory {

        public List<Signature> getOperatorSignature(OXHParameters oxhParameters, Operator operator) {
            return OXHPut.SIGNATURE_ITEM;
        }

        public Class<? extends TokenIterator> getOperatorImplClass(final OXHParameters oxhParameters) {
            return AvroFilePut.class;
        }

        public OXHDataFormat.Serializer createSerializer(OXHParameters oxhParameters,
                                                         TokenIterator tokens,
                                                         RecordWriter writer,
                                                         MRWorkerContext workerContext,
                                                         Context context) {
            return new AvroXMLSerializer(
                    (AvroFileParameters)oxhParameters, tokens, writer, context);
        }

        /**
         * Records go through the job's output format, which configureOutputJob sets up as Avro.
         */
        public boolean usesRecordWriter(OXHParameters oxhParameters) {
            return true;
        }

        public OXHDataFormat.CommitKind getCommitKind(OXHParameters oxhParameters) {
            return OXHDataFormat.CommitKind.NONE;
        }

        public void configureOutputJob(OXHParameters oxhParameters, String fileName, Job job) {
            AvroFileParameters avroParams = (AvroFileParameters)oxhParameters;
            // loadMaster rejects a PUT without a schema, so configure always receives a schema
            // string to parse.
            configure(job, avroParams.getAvroSchema(), fileName,
                      avroParams.getCodec(), avroParams.getCompressionLevel());
        }

        public OXHParameters createParameters() {
            return new AvroFileParameters(OXHOperatorKind.PUT);
        }
    }

    /**
     * Base class of AVRO serializers.
     */
    public static abstract class AvroSerializer<T> extends OXHPut.AbstractSerializerBase {

        protected AvroSerializer(TokenIterator valueIter, RecordWriter<Object, Object> writer) {
            super(valueIter, writer);
        }

        /**
         * Creates AVRO object for a document encoded in the token stream.
         * Subclasses must implement this method.
         * @return Top-level AVRO object.
         * @throws XQueryException
         */
        public abstract T getAvro() throws XQueryException;

        public void serialize(String unused)  throws IOException, InterruptedException, XQueryException {
            try {
                // Each document becomes one AvroKey with a NullWritable value, matching the output
                // classes set in configure. An append failure is rethrown as AVRO0007 with the
                // original cause attached.
                write(new AvroKey(getAvro()), NULL_WRITABLE);
            } catch (DataFileWriter.AppendWriteException e) {
                // Throw AVRO0007, which will expose the caused by exception
                throw OXHException.AVRO0007.create(e, e.getMessage());
            }
        }
    }

    /**
     * AVRO serializer that accepts generic XML.
     */
    private static class AvroXMLSerializer extends AvroSerializer<Object> {
        private final TokensToAvro m_converter;

        protected AvroXMLSerializer(
                AvroFileParameters parameters, TokenIterator valueIter,
                RecordWriter<Object, Object> writer, Context context) {
            // The token stream is wrapped because the converter reads it through convertDeflated.
            super(DeflateRec.wrap(valueIter), writer);
            // The schema is parsed once per serializer, not once per record.
            Schema parsedSchema = new Schema.Parser().parse(parameters.getAvroSchema());
            m_converter = new TokensToAvro(context, parsedSchema);
        }

        @Override
        public Object getAvro() throws XQueryException {
            return m_converter.convertDeflated(m_valueIter);
        }
    }

    /**
     * Configure a job for AVRO output. This consists of setting
     * {@link AvroKeyOutputFormat}, the output key {@link AvroKey} set up to
     * output to the given schema.
     *
     * @param job the job to configure
     * @param schemaStr schema to write
     * @param namedOutput name of the output file
     * @param codec optional codec name, see org.apache.avro.file.CodecFactory
     * @param codecLevel optional level for a codec whose constructor accepts a level
     */
    public static void configure(Job job, String schemaStr, String namedOutput, String codec, Integer codecLevel) {
        job.setOutputFormatClass(AvroKeyOutputFormat.class);
        job.setOutputKeyClass(AvroKey.class);
        job.setOutputValueClass(NullWritable.class);

        AvroJob.setOutputKeySchema(job, new Schema.Parser().parse(schemaStr));

        if (codec != null) {
            Configuration conf = job.getConfiguration();
            // The codec name and the optional level go into the job configuration. The level is
            // only present for deflate.
            conf.set("avro.output.codec", codec);
            if (codecLevel != null) {
                conf.setInt("avro.mapred.deflate.level", codecLevel);
            }
            // Output compression must be switched on as well, or the codec setting is not applied.
            FileOutputFormat.setCompressOutput(job, true);
        }

        // The named output file name is recorded in the job configuration under this key.
        job.getConfiguration().set("avro.mo.config.namedOutput", namedOutput);
    }

}
