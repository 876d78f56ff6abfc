/*
 * Binds sequence-file records for the inherited Tika parse. bind builds a document URI from the
 * key only when keys are requested. It then passes the value and URI, with this object, to a
 * SeqBinder; this object implements the bindText and bindBytesWritable callbacks. Both callbacks
 * overwrite the document URI, metadata and input stream that execute later reads.
 */
package oracle.hadoop.xquery.adapter.tika;

import java.io.IOException;
import java.nio.charset.Charset;

import oracle.hadoop.xquery.adapter.OXHCollection;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.adapter.seqfile.SeqFileCollection;
import oracle.hadoop.xquery.adapter.seqfile.SeqFileParameters;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.util.IOTools;
import oracle.xml.xquery.xdbc.Context;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;

public final class SeqFileTikaDeserializer
        extends TikaDeserializer
        implements SeqFileCollection.SeqFileDeserializerFactory.SeqBindable<String> {

    private final boolean m_getKey;
    private final SeqFileCollection.SeqFileDeserializerFactory.SeqBinder<String> m_binder;
    /**
     * Lazily cached content type with a UTF-8 charset added. It is set on the first text record
     * and reused afterwards, and it stays null while m_contentType is null.
     */
    private String m_contentTypeWithUTF8;

    public SeqFileTikaDeserializer(
            Context context,
            Context staticContext,
            SeqFileParameters parameters,
            String contentType) throws XQueryException {
        super(context, staticContext, parameters, contentType);
        m_getKey = parameters.isGetKey();
        m_binder = new SeqFileCollection.SeqFileDeserializerFactory.SeqBinder<String>();
    }

    /**
     * @param input  the record value
     * @param key    the record key, used for the document URI when keys are requested
     */
    @Override
    public void bind(Object input, Object key) throws IOException, XQueryException {
        // When keys are not requested the URI is null, so documents carry no URI.
        String docUri = m_getKey ? SeqFileCollection.SeqFileDeserializerFactory.getDocumentURI(key) : null;
        m_binder.bind(this, input, docUri);
    }

    @Override
    public void bindText(Text inputText, String docUri) throws XQueryException, IOException {
        // Text values are always read as UTF-8, so the charset is fixed here and also passed into
        // the metadata.
        Charset charset = IOTools.UTF_8;
        // Computed only once. If m_contentType is null the metadata gets a null content type but
        // still gets the UTF-8 charset.
        if (m_contentTypeWithUTF8 == null && m_contentType != null) {
            m_contentTypeWithUTF8 =
                    OXHParameters.setMediaTypeCharset(m_contentType, charset, m_sourceLoc).toString();
        }
        m_docUri = docUri;
        m_metadata = createMetadata(null, m_contentTypeWithUTF8, charset);
        m_inputStream = OXHCollection.AbstractDeserializer.getUTF8Stream(inputText);
    }

    @Override
    public void bindBytesWritable(BytesWritable value, String docUri) throws XQueryException, IOException {
        // Byte values keep the content type unchanged and pass no charset hint, because their
        // encoding is unknown here.
        m_docUri = docUri;
        m_metadata = createMetadata(null, m_contentType, null);
        m_inputStream = OXHCollection.AbstractDeserializer.getInputSteam(value);
    }
}
