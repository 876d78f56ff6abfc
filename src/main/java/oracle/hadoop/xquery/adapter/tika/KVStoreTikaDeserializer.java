/*
 * Connects key/value store records to the Tika parse that TikaDeserializer runs. bind turns the
 * key into the document URI, builds metadata carrying the configured content type, and wraps the
 * record value as a TikaInputStream. How the value is read depends on the store API in the
 * parameters: a byte array for KV and an input stream for LOB.
 */
package oracle.hadoop.xquery.adapter.tika;

import java.io.IOException;
import java.io.InputStream;

import oracle.hadoop.xquery.adapter.kvstore.KVStoreDeserializerFactory;
import oracle.hadoop.xquery.adapter.kvstore.KVStoreParameters;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.xdbc.Context;

import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;

public final class KVStoreTikaDeserializer extends TikaDeserializer {

    /**
     * Read once from the parameters. It chooses the value getter in createTikaInputStream for
     * every record.
     */
    private final KVStoreParameters.KVStoreAPI m_api;

    public KVStoreTikaDeserializer(
            Context context,
            Context staticContext,
            KVStoreParameters parameters,
            String contentType) throws XQueryException {
        super(context, staticContext, parameters, contentType);
        m_api = parameters.getAPI();
    }

    @Override
    public void bind(Object input, Object key) throws IOException, XQueryException {
        // key must be non-null, because its string form becomes the document URI.
        String docUri = key.toString();
        Metadata tikaMetadata = createMetadata(null, m_contentType, null);
        TikaInputStream tikaStream = createTikaInputStream(input, tikaMetadata);
        m_docUri = docUri;
        m_metadata = tikaMetadata;
        m_inputStream = tikaStream;
    }

    /**
     * For KV the bytes are wrapped together with the metadata. For LOB the stream is wrapped
     * without it. Any other API value throws IllegalStateException carrying that value's string
     * form.
     */
    private TikaInputStream createTikaInputStream(Object value, Metadata tikaMetadata) {
        switch (m_api) {
            case KV:
                byte[] valueBytes = KVStoreDeserializerFactory.KVStoreValueGetterImpl.INSTANCE.getByteArray(value);
                return TikaInputStream.get(valueBytes, tikaMetadata);
            case LOB:
                InputStream valueStream =
                        KVStoreDeserializerFactory.KVStoreLOBValueGetterImpl.INSTANCE.getInputStream(value);
                return TikaInputStream.get(valueStream);
            default:
                throw new IllegalStateException(String.valueOf(m_api));
        }
    }
}
