/*
 * Reads text files as an XQuery collection by handing Hadoop's TextInputFormat a set of paths and,
 * optionally, a custom record delimiter. createInputConfiguration takes the delimiter from the
 * second function argument when there is one, and otherwise from the TextFileParameters loaded
 * from annotations. It wraps the delimiter in a TextFileInputSource, whose configure method writes
 * it into the job configuration. The nested deserializer factory picks the function signature and
 * the deserializer from the serialization method: TEXT yields string records and XML yields
 * document records.
 */
package oracle.hadoop.xquery.adapter.text;

import java.io.IOException;
import java.util.List;

import oracle.hadoop.xquery.adapter.OXHCollection;
import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHFileCollection;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.operators.OXHImplementationDetails;
import oracle.hadoop.xquery.runtime.MRJob;
import oracle.hadoop.xquery.runtime.MRJobConfigurator;
import oracle.hadoop.xquery.util.HadoopCompatibility;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.tokens.StringToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

/**
 * A collection of text files.
 * <p/>
 * The optional split delimiter is taken either from the second function argument
 * or from the TextFileParameters annotations. See the createInputConfiguration method.
 */
public final class TextFileCollection extends OXHFileCollection
{

    /**
     * Hadoop's TextInputFormat reads this key to split records on the given string instead of on
     * line endings.
     */
    private static final String P_TEXT_RECORD_DELIMITER = "textinputformat.record.delimiter";

    public TextFileCollection(Context context, Context staticContext, TokenIterator[] args)
    {
        super(context, staticContext, args);
    }

    @Override
    protected MRJobConfigurator.MRInputSource createInputConfiguration(Path[] paths)
        throws XQueryException
    {
        // Custom delimiter given as a function argument or as an annotation.
        String splitDelim = null;

        // With a second argument the delimiter is given at call time, and the annotations are not
        // consulted; TextFileParameters.loadMaster rejects a split annotation on functions whose
        // arity is above one, so the two sources never compete.
        if (m_subIters.length > 1)
        {
            // Only the first item of the second argument is read; an empty sequence leaves the
            // delimiter null, so Hadoop's default line splitting applies.
            Token t = m_subIters[1].next();
            if (t != null)
            {
                // The cast relies on the two-argument signatures chosen in getOperatorSignature,
                // which type the second argument as an optional string.
                splitDelim = ((StringToken)t).getStringValue();
                if ((splitDelim != null) &&
                    !HadoopCompatibility.supportsCustomTextFileDelimiter())
                {
                    // A custom delimiter needs Hadoop support for it; when that is missing, user
                    // error TXT0002 is reported.
                    reportUserError(OXHException.TXT0002);
                }
            }
        }
        else
        {
            // Annotations
            OXHImplementationDetails details = OXHImplementationDetails.get(
                m_operator);
            TextFileParameters params =
                (TextFileParameters)details.getParameters();
            // This value is the split annotation restored into TextFileParameters, or null when
            // the annotation was absent.
            splitDelim = params.getSplitDelimiter();
        }

        return new TextFileInputSource(paths, splitDelim);
    }

    /**
     * Deserializer factory for text file collections.
     */
    public static final class TextFileDeserializerFactory
        extends TextFileSerDeFactory
        implements OXHDataFormat.DeserializerFactory
    {
        /**
         * @param parameters function parameters
         * @param function function
         */
        @Override
        public List<Signature> getOperatorSignature(
            OXHParameters parameters,
            Operator function)
        {
            int arity = function.getArity();
            switch (parameters.getSerializationParameters().getMethodEnum())
            {
                case TEXT:
                    // The arity selects the form: one argument maps string* to string*, and two
                    // arguments take an extra optional delimiter string.
                    return (arity < 2) ? TextFileCollection.SIGNATURE_STRING_STAR_STRING_STAR
                        : TextFileCollection.SIGNATURE_STRING_STAR_STRING_QUES_STRING_STAR;
                case XML:
                    // The XML method returns one document per record instead of a string, with the
                    // same arity rule as TEXT.
                    return (arity < 2) ? TextFileCollection.SIGNATURE_STRING_STAR_DOCUMENT_UNTYPED_ELEMENT_STAR
                        : TextFileCollection.SIGNATURE_STRING_STAR_STRING_QUES_DOCUMENT_UNTYPED_ELEMENT_STAR;
                default:
                    // TextFileParameters.loadMaster rejects methods other than TEXT and XML with
                    // OXH0005, so this branch is reached only if the parameters bypassed that
                    // check.
                    throw new IllegalStateException();
            }
        }

        @Override
        public OXHDataFormat.Deserializer createDeserializer(
            OXHParameters parameters,
            Object configuration,
            Context context,
            Context staticContext)
            throws XQueryException
        {
            switch (parameters.getSerializationParameters().getMethodEnum())
            {
                case TEXT:
                    return new OXHCollection.TextAsStringDeserializer(context, staticContext);
                case XML:
                    // For XML, each text record is handed to a deserializer that builds a document
                    // from it.
                    return new OXHCollection.TextAsDocumentDeserializer(context, staticContext);
                default:
                    throw new IllegalStateException();
            }
        }

        @Override
        public boolean reportsProgress()
        {
            return true;
        }

        @Override
        public Class<? extends TokenIterator> getOperatorImplClass(
            OXHParameters parameters)
        {
            // The same collection class implements the operator for both methods; only the
            // deserializer differs.
            return TextFileCollection.class;
        }

    }

    /**
     * Input source backed by TextInputFormat. The optional record delimiter is set in the job configuration.
     */
    public final class TextFileInputSource extends OXHFileCollection.FileInputSource<LongWritable, Text>
    {

        /**
         * Null means no custom delimiter, and the job then keeps Hadoop's default line splitting.
         */
        private final String m_splitDelimiter;

        public TextFileInputSource(Path[] paths, String splitDelimiter)
        {
            // TextInputFormat yields byte offsets as LongWritable keys and lines as Text values,
            // which matches the type parameters.
            super(TextInputFormat.class, paths);
            m_splitDelimiter = splitDelimiter;
        }

        @Override
        public void configure(MRJob job)
            throws XQueryException, IOException
        {
            // The base configuration runs first, and the delimiter property is added to the same
            // job afterwards.
            super.configure(job);

            // The property is set only when a delimiter exists, so an unset delimiter never
            // overwrites the configuration with null.
            if (m_splitDelimiter != null)
            {
                job.getHadoopJob()
                    .getConfiguration().set(P_TEXT_RECORD_DELIMITER, m_splitDelimiter);
            }
        }
    }
}
