/*
 * Parses a text argument with Apache Tika and returns the resulting XML document as a stream of
 * tokens. On the first fetchNext, execute reads the text from the first argument and an optional
 * media type from the second, and builds Tika metadata and a UTF-8 byte stream from them. parse
 * then runs an auto-detecting Tika parser whose SAX events fill a fresh mutable data source, and
 * the tokens of that source are handed out one at a time. A wrapping content handler writes a tika
 * metadata element with every metadata name/value pair just before the document ends, and deinit
 * closes the content iterator so a later open parses again.
 */
package oracle.hadoop.xquery.adapter.tika;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Locale;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.xml.xquery.adapter.sax.SAXAdaptor;
import oracle.xml.xquery.adapter.sax.SAXContentHandler;
import oracle.xml.xquery.context.NamespaceContext;
import oracle.xml.xquery.exceptions.XQueryDynamicException;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.iterators.FirstOrderIterator;
import oracle.xml.xquery.store.DataSourceIdManager;
import oracle.xml.xquery.storeimpl.adv.AdvMutableSource;
import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.NodeToken;
import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.tokens.StringToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.tokens.URIToken;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.types.XQueryTypeProfile;
import oracle.xml.xquery.util.IOTools;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.commons.io.input.ReaderInputStream;
import org.apache.hadoop.conf.Configuration;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.html.HtmlMapper;
import org.apache.tika.parser.html.IdentityHtmlMapper;
import org.xml.sax.SAXException;

public class TikaParse extends FirstOrderIterator {
  /**
   * True until execute has run; init sets it back to true so each open of the iterator parses the
   * input again.
   */
  private boolean m_first;
  /**
   * Iterator over the parsed output; null before the first fetch and after deinit.
   */
  private TokenIterator m_contentIter;

  public TikaParse(Context context, Context staticContext, TokenIterator[] subIters) {
    super(context, staticContext, subIters);
  }

  protected void init() throws XQueryException {
    super.init();

    m_first = true;
    m_contentIter = null;
  }

  protected void deinit() throws XQueryException {
    super.deinit();
    
    // The field is cleared before close is called, so it is already null even if close throws.
    TokenIterator contentIter = m_contentIter;
    m_contentIter = null;
    if (contentIter != null) {
      contentIter.close();
    }
  }

  /**
   * The first call does all of the parsing, and later calls only drain m_contentIter. When execute
   * returns null because the text is missing or empty, the iterator is marked done and yields no
   * items.
   */
  protected Token fetchNext() throws XQueryException {
    if (m_first) {
      m_contentIter = execute();
      if (m_contentIter == null) {
        markGenericDone();
        return null;
      }
      m_contentIter.open();
      m_first = false;
    }
    return m_contentIter.next();
  }

  protected TokenIterator execute() throws XQueryException {
    // Retrieve input text

    Token input = m_subIters[0].next();
    if (input == null)
      return null;

    // An empty string yields an empty result, not an empty document.
    String text = ((StringToken) input).getStringValue();
    if (text.isEmpty())
      return null;

    // The text is turned back into bytes with this charset, so the Content-Encoding and the media
    // type charset must name UTF-8 as well.
    final Charset charset = IOTools.UTF_8;

    // Collect rsrc metadata

    String mediaType = null;

    // MediaType

    input = m_subIters[1].next();
    if (input != null) {
      try {
        // The given media type is passed through setMediaTypeCharset with UTF-8 before it becomes
        // the Content-Type value that Tika sees.
        MimeType mt = new MimeType(((StringToken) input).getStringValue());
        OXHParameters.setMediaTypeCharset(mt, charset);
        mediaType = mt.toString();
      } catch (MimeTypeParseException e) {
        reportUserError(OXHException.OXH0033, e);
        // This is reached only if reportUserError returns.
        throw new IllegalStateException();
      }
    }

    // No resource name is set, because the input is a string and not a file.
    Metadata metadata = createMetadata(null, mediaType, charset);
    InputStream stream = new ReaderInputStream(new StringReader(text), charset);

    // A null resource path makes any parse error report an empty resource name.
    return parse(stream, metadata, null);
  }

  /**
   * Parsing runs to completion before this returns, so the whole document is built in the output
   * source before any token is read from it.
   */
  protected final TokenIterator parse(InputStream stream, Metadata metadata, String rsrcPath) throws XQueryException {
    OXHContext context = OXHContext.get(m_context);

    // Tika objects

    Parser parser = createParser();
    ParseContext tikaContext = createParseContext(parser, context, m_sourceLoc);

    // Create output data source

    DataSourceIdManager dsIdManager = m_context.getDataSourceIdManager();
    // Each call creates a new data source id, so every parse gets its own document.
    AdvMutableSource output = new AdvMutableSource(dsIdManager, dsIdManager.create(), null);

    SAXAdaptor sax = createSAXAdaptor((SAXContentHandler) output.getHandler(), metadata, rsrcPath, m_staticContext,
        m_sourceLoc);

    // If the following exceptions are thrown, m_contentIter
    // will be reset by deinit()

    try {
      // IO, SAX and Tika failures are all wrapped in GET_RSRC_ERROR with the resource path (or ""
      // when it is null) and the text of the exception.
      parser.parse(stream, sax, metadata, tikaContext);
    } catch (IOException e) {
      throw XQueryDynamicException.GET_RSRC_ERROR.create(m_sourceLoc, e, new Object[] { rsrcPath != null ? rsrcPath : "",
          e.toString() });
    } catch (SAXException e) {
      throw XQueryDynamicException.GET_RSRC_ERROR.create(m_sourceLoc, e, new Object[] { rsrcPath != null ? rsrcPath : "",
          e.toString() });
    } catch (TikaException e) {
      throw XQueryDynamicException.GET_RSRC_ERROR.create(m_sourceLoc, e, new Object[] { rsrcPath != null ? rsrcPath : "",
          e.toString() });
    }

    return output.getIterator();
  }

  /**
   * Takes the four infoset flags from the static context. Keeping insignificant whitespace while
   * dropping significant whitespace (kSIG false, kINS true) is rejected as a configuration error.
   */
  static SAXAdaptor createSAXAdaptor(SAXContentHandler handler, Metadata metadata, String rsrcPath, Context context,
      XQuerySourceLocation location) throws XQueryException {
    boolean kSIG = context.getInfosetSignificantWhitespace();
    boolean kINS = context.getInfosetInsignificantWhitespace();
    boolean kCOM = context.getInfosetComments();
    boolean kNSP = context.getInfosetNamespaces();
    if (!kSIG && kINS) {
      throw XQueryDynamicException.BAD_WHITESPACE_CONFIGURATION.create(location);
    }
    return new SAXAdaptor(new TikaMetadataHandler(handler, metadata), rsrcPath, kSIG, kINS, kCOM, kNSP);
  }

  static Parser createParser() {
    // AutoDetectParser picks the concrete parser from the content bytes and the Content-Type
    // metadata.
    return new AutoDetectParser();
  }

  static ParseContext createParseContext(Parser parser, OXHContext context, XQuerySourceLocation location)
      throws XQueryException {
    OXHConfiguration config = context.getConfiguration();
    Configuration conf = config.getHadoopConfiguration();

    ParseContext ctx = new ParseContext();
    // Registering the parser in the context lets Tika parse embedded documents with the same
    // auto-detecting parser.
    ctx.set(Parser.class, parser);
    try {
      Locale locale = config.getLocale(TikaFileParameters.P_TIKA_LOCALE);
      if (locale != null) {
        ctx.set(Locale.class, locale);
      }

      // When P_TIKA_HTML_ASIS is true, IdentityHtmlMapper keeps HTML elements as they are instead
      // of applying Tika's default mapping; the default is false.
      if (conf.getBoolean(TikaFileParameters.P_TIKA_HTML_ASIS, false)) {
        ctx.set(HtmlMapper.class, IdentityHtmlMapper.INSTANCE);
      }

      return ctx;
    } catch (XQueryException e) {
      // The caller's source location is attached before the exception is rethrown.
      e.setSourceLocation(location);
      throw e;
    }
  }

  /**
   * A key is set only when its value is non-null, so TikaParse itself supplies at most
   * Content-Type and Content-Encoding.
   */
  static Metadata createMetadata(String rsrcPath, String mediaType, Charset charset) {
    Metadata metadata = new Metadata();
    if (rsrcPath != null) {
      metadata.set("resourceName", rsrcPath);
    }

    if (mediaType != null) {
      metadata.set("Content-Type", mediaType);
    }

    if (charset != null) {
      metadata.set("Content-Encoding", charset.name());
    }

    return metadata;
  }

  /**
   * Forwards every content event to the delegate and appends the metadata at endDocument. After
   * that, any further event throws IllegalStateException.
   */
  private static class TikaMetadataHandler implements SAXContentHandler {
    private final SAXContentHandler m_delegate;
    private final Metadata m_metadata;
    private boolean m_done;

    private static final QNameToken E_METADATA = TikaFileParameters.NS_TIKA.createQName("metadata");
    private static final QNameToken E_PROPERTY = TikaFileParameters.NS_TIKA.createQName("property");
    private static final QNameToken A_NAME = BasicTokenFactory.INSTANCE.createQName("name");

    private TikaMetadataHandler(SAXContentHandler delegate, Metadata metadata) {
      m_delegate = delegate;
      m_metadata = metadata;
    }

    public NodeToken beginDocument(URIToken uri, URIToken systemID) throws XQueryException {
      assertNotDone();
      return m_delegate.beginDocument(uri, systemID);
    }

    public void endDocument() throws XQueryException {
      // A repeated endDocument is ignored and does not emit the metadata a second time.
      if (m_done)
        return;

      // This is the same Metadata object that parser.parse received, so it also holds the
      // properties Tika added while parsing. Empty metadata produces no element at all.
      if (m_metadata.size() > 0) {
        m_delegate.beginElement(E_METADATA, XQueryType.UNTYPED.profile(), null, false);
        String[] names = m_metadata.names();
        for (String name : names) {
          StringToken nameValue = BasicTokenFactory.INSTANCE.createString(name);
          // A name with several values gives one property element per value, each carrying the
          // same name attribute.
          for (String value : m_metadata.getValues(name)) {
            emitProperty(nameValue, value);
          }
        }
        m_delegate.endElement();
      }
      m_delegate.endDocument();
      m_done = true;
    }

    /**
     * Writes a tika:property element whose unqualified name attribute holds the metadata name and
     * whose text is the value.
     */
    private void emitProperty(StringToken name, String value) throws XQueryException {
      m_delegate.beginElement(E_PROPERTY, XQueryType.UNTYPED.profile(), null, false);
      m_delegate.attribute(A_NAME, null, name);
      m_delegate.text(value.toCharArray());
      m_delegate.endElement();
    }

    public NodeToken beginElement(QNameToken elementName, XQueryTypeProfile typeProfile,
        NamespaceContext namespaceContext, boolean mustReroot) throws XQueryException {
      assertNotDone();
      return m_delegate.beginElement(elementName, typeProfile, namespaceContext, mustReroot);
    }

    public void endElement() throws XQueryException {
      assertNotDone();
      m_delegate.endElement();
    }

    public void attribute(QNameToken qName, StringToken prefix, AtomicToken value) throws XQueryException {
      assertNotDone();
      m_delegate.attribute(qName, prefix, value);
    }

    public void text(char[] content) throws XQueryException {
      assertNotDone();
      m_delegate.text(content);
    }

    public void processingInstruction(QNameToken target, StringToken data) throws XQueryException {
      assertNotDone();
      m_delegate.processingInstruction(target, data);
    }

    public void comment(StringToken text) throws XQueryException {
      assertNotDone();
      m_delegate.comment(text);
    }

    private void assertNotDone() {
      if (m_done)
        throw new IllegalStateException();
    }
  }
}
