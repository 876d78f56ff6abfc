/*
 * Turns one input file into an XQuery document by running a Tika parse as a separate task. bind
 * records the stream, the file name and the URI. createFiller builds a FillerImpl from them, and
 * scheduleTask submits it to the worker's executor. The filler acts as the SAX content handler:
 * each parse event becomes tokens put into a FillBuffer with a capacity of 1024. Parse failures
 * become resource errors naming the document URI. When stopped() turns true, the next callback
 * throws a stop exception, which execute swallows, so the parse ends without error.
 */
package oracle.hadoop.xquery.adapter.tika;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Future;

import oracle.hadoop.xquery.adapter.OXHCollection;
import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.mapreduce.FileStreamInputFormat;
import oracle.hadoop.xquery.runtime.MRWorkerContext;
import oracle.xml.xquery.adapter.sax.SAXAdaptor;
import oracle.xml.xquery.adapter.sax.SAXContentHandler;
import oracle.xml.xquery.context.NamespaceContext;
import oracle.xml.xquery.exceptions.XQueryDynamicException;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQueryRuntimeSystemException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.exceptions.XQuerySystemException;
import oracle.xml.xquery.runtime.concurrent.FutureTask;
import oracle.xml.xquery.runtime.concurrent.GenericAsync;
import oracle.xml.xquery.runtime.concurrent.Task;
import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.BeginDocumentToken;
import oracle.xml.xquery.tokens.BeginElementToken;
import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.tokens.StringToken;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.tokens.URIToken;
import oracle.xml.xquery.types.XQueryTypeProfile;
import oracle.xml.xquery.xdbc.Context;

import org.apache.hadoop.fs.Path;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.xml.sax.SAXException;

public class TikaFileDeserializer
        extends GenericAsync
        implements OXHDataFormat.Deserializer {

    /**
     * Fixed for this deserializer. The next three fields are replaced by each bind.
     */
    private final String m_contentType;
    private InputStream m_inputStream;
    private String m_fileName;
    private String m_docUri;

    public TikaFileDeserializer(
            Context context,
            Context staticContext,
            String contentType) {
        super(context, staticContext, OXHCollection.TOKEN_ITERATOR_EMPTY_ARRAY);
        m_contentType = contentType;
    }

    /**
     * @param input  an {@link InputStream}
     * @param fileInfo an instance of {@link FileStreamInputFormat.FileInfo}
     */
    @Override
    public void bind(Object input, Object fileInfo)
            throws IOException, XQueryException {
        FileStreamInputFormat.FileInfo inputInfo = (FileStreamInputFormat.FileInfo) fileInfo;
        Path inputPath = inputInfo.getPath();
        // When the file has a codec, the file name is withheld, so the Tika metadata carries no
        // name. The path is still used for the URI.
        String fileName = (inputInfo.getCodec() == null) ? inputPath.getName() : null;
        // The document URI is the full path URI, e.g. the Path's toUri() string, whether or not
        // the file is compressed.
        bind((InputStream) input, fileName, inputPath.toUri().toString());
    }

    private void bind(
            InputStream stream,
            String fileName,
            String docUri) {
        m_inputStream = stream;
        m_fileName = fileName;
        m_docUri = docUri;
    }

    @Override
    protected GenericAsync.FillBuffer createFiller() throws XQueryException {
        // Copies the current bound fields into the filler, so bind must precede this call.
        OXHContext context = OXHContext.get(m_context);
        return new FillerImpl(m_inputStream, m_contentType, m_fileName, m_docUri, m_staticContext,
                context, m_tokenFactory, m_sourceLoc);
    }

    // runs the filler on the worker's task executor
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected Task<Object> scheduleTask(GenericAsync.FillBuffer filler) throws InterruptedException {
        // The filler runs on the shared executor of the MRWorkerContext. The returned Future is
        // adapted to a Task through FutureTask.
        Future future = MRWorkerContext.get(m_context).getTaskExecutor().submit(filler);
        return (Task) new FutureTask(future);
    }

    private static final class FillerImpl
            extends GenericAsync.FillBuffer
            implements SAXContentHandler<BeginDocumentToken, BeginElementToken> {

        /**
         * Capacity handed to the FillBuffer superclass, so at most this many tokens are buffered.
         */
        private static final int QUEUE_CAPACITY = 1024;
        /**
         * Sentinel for a stopped parse. execute checks an exception's cause against it to tell a
         * stop from a real failure.
         */
        private static final XQuerySystemException STOP_EXC =
                XQuerySystemException.RT_USER_TERMINATED;

        private final InputStream m_inputStream;
        private final String m_contentType;
        private final String m_fileName;
        private final String m_docUri;
        private final Context m_staticContext;
        private final TokenFactory m_tokenFactory;
        private final XQuerySourceLocation m_srcLoc;
        private final ParseContext m_tikaContext;
        private final Parser m_tikaParser;
        private final Metadata m_tikaMetadata;

        private FillerImpl(
                InputStream inputStream,
                String contentType,
                String fileName,
                String docUri,
                Context staticContext,
                OXHContext context,
                TokenFactory tokenFactory,
                XQuerySourceLocation srcLoc) throws XQueryException {
            super(QUEUE_CAPACITY);
            m_inputStream = inputStream;
            m_contentType = contentType;
            m_fileName = fileName;
            m_docUri = docUri;
            m_staticContext = staticContext;
            m_tokenFactory = tokenFactory;
            m_srcLoc = srcLoc;
            // Each filler gets its own parser, parse context and metadata. The metadata holds the
            // file name (null for compressed input) and the content type, with no charset.
            m_tikaParser = TikaParse.createParser();
            m_tikaContext = TikaParse.createParseContext(m_tikaParser, context, srcLoc);
            m_tikaMetadata = TikaParse.createMetadata(m_fileName, m_contentType, null);
        }

        @Override
        protected void execute() throws XQueryException, InterruptedException {
            // The adaptor forwards parse events to this filler's SAXContentHandler methods.
            final SAXAdaptor handler = TikaParse.createSAXAdaptor(
                    this, m_tikaMetadata, m_docUri, m_staticContext, m_srcLoc);
            try {
                // Runs the whole parse on this task's thread. Tokens flow out through the
                // callbacks while it runs.
                m_tikaParser.parse(m_inputStream, handler, m_tikaMetadata, m_tikaContext);
            } catch (IOException e) {
                throw XQueryDynamicException.GET_RSRC_ERROR.create(
                        m_srcLoc, e, new Object[]{(m_docUri != null ? m_docUri : ""), e.toString()});
            } catch (SAXException e) {
                throw XQueryDynamicException.GET_RSRC_ERROR.create(
                        m_srcLoc, e, new Object[]{(m_docUri != null ? m_docUri : ""), e.toString()});
            } catch (TikaException e) {
                throw XQueryDynamicException.GET_RSRC_ERROR.create(
                        m_srcLoc, e, new Object[]{(m_docUri != null ? m_docUri : ""), e.toString()});
            } catch (XQueryRuntimeSystemException e) {
                // (caused by STOP_EXC thrown from this.checkStopped())
                if (!STOP_EXC.equals(e.getCause())) {
                    throw e;
                }
            }
        }

        /* Implements SAXContentHandler. */

        @Override
        public BeginDocumentToken beginDocument(
                URIToken baseURI, URIToken documentURI) throws XQueryException {
            // Each callback checks for a stop first, so a stop request ends the parse at the next
            // event.
            checkStopped();
            final BeginDocumentToken token = m_tokenFactory.createBeginDocument(baseURI, documentURI);
            put(token);
            return token;
        }

        @Override
        public void endDocument() throws XQueryException {
            checkStopped();
            put(m_tokenFactory.createEndDocument());
        }

        @Override
        public BeginElementToken beginElement(
                QNameToken qName,
                XQueryTypeProfile typeProfile,
                NamespaceContext ctx,
                boolean nillable) throws XQueryException {
            checkStopped();
            final BeginElementToken token = m_tokenFactory.createBeginElement(
                        qName, typeProfile, ctx, m_tokenFactory.createBoolean(nillable));
            put(token);
            return token;
        }

        @Override
        public void endElement() throws XQueryException {
            checkStopped();
            put(m_tokenFactory.createEndElement());
        }

        @Override
        public void attribute(
                QNameToken name,
                StringToken namespaceUri,
                AtomicToken value) throws XQueryException {
            checkStopped();
            // An attribute becomes three tokens: a begin token using the value's type profile and
            // the given namespace, the value itself, and an end token.
            put(m_tokenFactory.createBeginAttribute(name, value.getTypeProfile(), null, namespaceUri));
            put(value);
            put(m_tokenFactory.createEndAttribute());
        }

        @Override
        public void text(char[] chars) throws XQueryException {
            checkStopped();
            // The characters are copied into a new String before the text token is created.
            put(m_tokenFactory.createText(new String(chars)));
        }

        @Override
        public void processingInstruction(
                QNameToken name, StringToken data) throws XQueryException {
            checkStopped();
            put(m_tokenFactory.createPI(name, data));
        }

        @Override
        public void comment(StringToken data) throws XQueryException {
            checkStopped();
            put(m_tokenFactory.createComment(data));
        }
        
        /**
         * checkStopped declares no checked exceptions, so it throws an unchecked exception. That
         * exception passes out through the parser's parse call to the catch in execute, which
         * recognises it by its cause.
         */
        private void checkStopped() {
            if (stopped()) {
                throw new XQueryRuntimeSystemException(STOP_EXC.create(m_srcLoc, new Object[0]));
            }
        }
    }
}
