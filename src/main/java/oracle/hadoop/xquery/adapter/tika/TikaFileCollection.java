/*
 * Collection operator over whole files. On the job side, createInputConfiguration builds a
 * FileStreamInputFormat source over the given paths, with an optional content type taken from the
 * second argument. The nested factory supplies the parameters class, the operator signatures for
 * one or two arguments, this operator class and, on the worker, a TikaFileDeserializer for each
 * input. That deserializer uses the media type from the configuration.
 */
package oracle.hadoop.xquery.adapter.tika;

import java.util.List;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHFileCollection;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.mapreduce.FileStreamInputFormat;
import oracle.hadoop.xquery.runtime.MRJobConfigurator;
import oracle.hadoop.xquery.runtime.MRWorkerContext;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.fs.Path;

/**
 * General files.
 */
public final class TikaFileCollection extends OXHFileCollection {

    public TikaFileCollection(
            Context context,
            Context staticContext,
            TokenIterator[] args) {
        super(context, staticContext, args);
    }

    @Override
    protected MRJobConfigurator.MRInputSource createInputConfiguration(Path[] paths)
            throws XQueryException {
        // Index 1 is the operator's second argument, the content type. Index 0 is presumably the
        // paths argument, handled by the superclass.
        String contentType = fetchString(1);
        return new OXHFileCollection.FileInputSource<>(FileStreamInputFormat.class, paths, contentType);
    }

    public static final class TikaFileDeserializerFactory
            implements OXHDataFormat.DeserializerFactory {
        @Override
        public OXHParameters createParameters() {
            return new TikaFileParameters();
        }

        @Override
        public List<Signature> getOperatorSignature(OXHParameters parameters, Operator op) {
            // Arity 1 takes only the path strings. Arity 2 also accepts an optional string. Any
            // other arity yields null.
            switch (op.getArity()) {
                case 1:
                    return SIGNATURE_STRING_STAR_DOCUMENT_UNTYPED_ELEMENTS_STAR;
                case 2:
                    return SIGNATURE_STRING_STAR_STRING_QUES_DOCUMENT_UNTYPED_ELEMENTS_STAR;
                default:
                    return null;
            }
        }

        @Override
        public Class<? extends TokenIterator> getOperatorImplClass(OXHParameters parameters) {
            return TikaFileCollection.class;
        }

        @Override
        public OXHDataFormat.Deserializer createDeserializer(
            final OXHParameters parameters,
            final Object userValue,
            final Context context,
            final Context staticContext) throws XQueryException {

            final MRWorkerContext workerContext = MRWorkerContext.get(context);
            final OXHConfiguration conf = workerContext.getConfiguration();

            // The content type comes from the configuration for these parameters, not from
            // userValue.
            String contentType = conf.getMediaType(parameters);

            return new TikaFileDeserializer(context, staticContext, contentType);
        }

        @Override
        public boolean reportsProgress() {
            // Returns false, so this format does not report progress itself.
            return false;
        }
    }
}
