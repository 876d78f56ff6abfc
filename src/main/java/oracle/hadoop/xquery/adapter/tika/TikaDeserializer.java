/*
 * Shared base for record-based Tika deserializers. Each subclass's bind fills the three protected
 * fields, and execute hands them to the inherited parse, which yields the token iterator. The
 * content type is fixed when the object is constructed.
 */
package oracle.hadoop.xquery.adapter.tika;

import java.io.InputStream;

import oracle.hadoop.xquery.adapter.OXHCollection;
import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.runtime.MRWorkerContext;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.tika.metadata.Metadata;

/**
 * Base deserializer that parses the bound input stream with Tika.
 */
public abstract class TikaDeserializer
        extends TikaParse
        implements OXHDataFormat.Deserializer {

    protected final String m_contentType;

    /**
     * Replaced on every bind, so these fields describe only the latest record.
     */
    protected InputStream m_inputStream;
    protected Metadata m_metadata;
    protected String m_docUri;

    protected TikaDeserializer(
            Context context,
            Context staticContext,
            OXHParameters parameters,
            String contentType) throws XQueryException {
        super(context, staticContext, OXHCollection.TOKEN_ITERATOR_EMPTY_ARRAY);
        OXHConfiguration conf = MRWorkerContext.get(context).getConfiguration();
        // An explicit contentType takes priority. Otherwise the media type configured for these
        // parameters is used.
        m_contentType = (contentType != null) ? contentType : conf.getMediaType(parameters);
    }

    @Override
    protected final TokenIterator execute() throws XQueryException {
        return parse(m_inputStream, m_metadata, m_docUri);
    }
}
