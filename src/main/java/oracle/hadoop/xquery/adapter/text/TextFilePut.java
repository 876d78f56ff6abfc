/*
 * Writes items into text files through Hadoop's TextOutputFormat. The nested factory picks the put
 * signature from the serialization method: a string for TEXT and a node for XML. For both methods
 * it builds one TextSerializer over the job's record writer, so any difference in XML output comes
 * from the serialization parameters, such as the newline character mappings. It configures the job
 * for NullWritable keys and Text values, adds compression when requested, and sets the named
 * output. It reports commit kind NONE.
 */
package oracle.hadoop.xquery.adapter.text;

import java.util.List;

import oracle.hadoop.xquery.adapter.OXHCompressionParameters;
import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHNoURIPut;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.adapter.OXHPut;
import oracle.hadoop.xquery.runtime.MRJobConfigurator;
import oracle.hadoop.xquery.runtime.MRWorkerContext;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

/**
 * A put function that stores text-based data in files using the TextOutputFormat.
 */
public final class TextFilePut extends OXHNoURIPut
{

    public TextFilePut(
        Context context,
        Context staticContext,
        TokenIterator[] args)
    {
        super(context, staticContext, args);
    }

    /**
     * Shared factory class for serialization.  Stores the output as TEXT or XML
     * in the requested mode.
     */
    public static final class TextFileSerializerFactory
        extends TextFileSerDeFactory
        implements OXHDataFormat.SerializerFactory
    {

        public List<Signature> getOperatorSignature(
            OXHParameters parameters,
            Operator function)
        {
            switch (parameters.getSerializationParameters().getMethodEnum())
            {
                case TEXT:
                    // With the TEXT method, the put accepts a string value.
                    return OXHPut.SIGNATURE_STRING;
                case XML:
                    // With the XML method, the put accepts a node, which the serializer writes out
                    // using the XML serialization parameters.
                    return OXHPut.SIGNATURE_NODE;
                default:
                    throw new IllegalStateException();
            }
        }

        @Override
        public OXHDataFormat.Serializer createSerializer(
            OXHParameters parameters,
            TokenIterator iter,
            RecordWriter recordWriter,
            MRWorkerContext workerContext,
            Context staticContext)
        {
            switch (parameters.getSerializationParameters().getMethodEnum())
            {
                case TEXT:
                case XML:
                    // Both methods share one serializer; the parameters passed in carry the method
                    // and any character mappings.
                    return new OXHPut.TextSerializer(
                        iter,
                        recordWriter,
                        parameters.getSerializationParameters()
                        );
                default:
                    throw new IllegalStateException();
            }
        }

        @Override
        public Class<? extends TokenIterator> getOperatorImplClass(
            OXHParameters parameters)
        {
            return TextFilePut.class;
        }

        @Override
        public boolean usesRecordWriter(OXHParameters parameters)
        {
            // The serializer writes through the record writer supplied by the job.
            return true;
        }

        @Override
        public OXHDataFormat.CommitKind getCommitKind(OXHParameters parameters)
        {
            return OXHDataFormat.CommitKind.NONE;
        }

        @Override
        public void configureOutputJob(
            OXHParameters parameters,
            String outputName,
            Job job)
        {
            job.setOutputFormatClass(TextOutputFormat.class);
            // TextOutputFormat writes only the value when the key is NullWritable, so each line
            // holds just the serialized item.
            job.setOutputKeyClass(NullWritable.class); // Sets to no key
            job.setOutputValueClass(Text.class);

            // The cast expects the TextFileParameters produced by the inherited createParameters.
            OXHCompressionParameters ccp =
                ((TextFileParameters)parameters).getCompressionParameters();
            if (ccp != null)
            {
                // Compression is configured only when a compress annotation or a saved codec name
                // supplied parameters.
                ccp.configure(job);
            }
            MRJobConfigurator.OXHFileOutputFormat.public_setOutputName(job, outputName);
        }
    }
}
