/*
 * Reads XML files for Hadoop jobs, either as whole documents or as elements split out by name.
 * createInputConfiguration picks the input format: split names come from the function's second
 * argument when it is given, otherwise from the parameters, and without names each file is
 * streamed whole. XMLStreamInputSource writes the split names, namespaces, entities and charset
 * into the Hadoop job. XmlFileDeserializerFactory chooses the function signature from the
 * parameters and the argument count and creates one of three deserializers. Split records become
 * single elements through GetDocElement, multipart files are merged into one document, and plain
 * files are bound as documents.
 */
package oracle.hadoop.xquery.adapter.xml;

import com.ctc.wstx.api.WstxInputProperties;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.hadoop.xquery.adapter.OXHCollection;
import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHFileCollection;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.mapreduce.FileStreamInputFormat;
import oracle.hadoop.xquery.mapreduce.XMLStreamInputFormat;
import oracle.hadoop.xquery.operators.OXHImplementationDetails;
import oracle.hadoop.xquery.runtime.MRJob;
import oracle.hadoop.xquery.runtime.MRJobConfigurator;
import oracle.xml.xquery.context.NamespaceContext;
import oracle.xml.xquery.exceptions.XQueryDynamicException;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.iterators.GenericIterator;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.parsers.ParserFactory;
import oracle.xml.xquery.parsers.StAXCursorAdaptor;
import oracle.xml.xquery.runtime.typing.QNameCast;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.schema.SimpleXMLValidator;
import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.NamespaceBinding;
import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.util.CollectionTools;
import oracle.xml.xquery.util.MediaType;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Job;
import org.xml.sax.InputSource;

public final class XMLFileCollection extends OXHFileCollection {
  public XMLFileCollection(Context context, Context staticContext, TokenIterator[] subIters) {
    super(context, staticContext, subIters);
  }

  @Override
  protected MRJobConfigurator.MRInputSource createInputConfiguration(Path[] paths) throws XQueryException {
    OXHImplementationDetails details = OXHImplementationDetails.get(m_operator);
    XMLFileParameters params = (XMLFileParameters) details.getParameters();
    // More than one sub-iterator means the function was called with a second argument holding
    // QNames.
    Set<QName> splitNames = m_subIters.length > 1 ?
        getSplitNamesArg(params.createNamespaceContext()) :
        params.getSplitNames();
    // Null split names mean no splitting, so every file is read whole through
    // FileStreamInputFormat.
    return splitNames != null ?
        new XMLStreamInputSource(paths, splitNames) :
        new OXHFileCollection.FileInputSource<>(FileStreamInputFormat.class, paths);
  }

  /**
   * Collects every item of the second argument as a QName. next is called before hasNext, so the
   * argument must hold at least one item, as the xs:anyAtomicType+ signature requires. The prefix
   * of a QName is added to nsContext, and a clash fails: for example, p:a bound to "u1" followed
   * by p:b bound to "u2" raises XMLF0010 with p, u1 and u2.
   */
  private Set<QName> getSplitNamesArg(NamespaceContext nsContext) throws XQueryException {
    TokenIterator iter = m_subIters[1];
    Set<QName> splitNames = new HashSet<>();
    // Created only when the first item that is not a QName appears.
    QNameCast cast = null;
    do {
      AtomicToken token = (AtomicToken) iter.next();
      if (token.getKind() == Token.Kind.QNAME) {
        QNameToken qname = (QNameToken) token;
        String prefix = qname.getPrefix();
        if (prefix != null) {
          // A prefix may only be bound to one namespace URI
          String uri = qname.getURI();
          NamespaceBinding binding = nsContext.getNamespace(prefix);
          if (binding == null) {
            // Adding the binding lets later string items such as "p:x" be resolved by the cast,
            // which uses the same nsContext.
            nsContext.addNamespace(m_tokenFactory.createNamespace(prefix, uri));
          } else if (!uri.equals(binding.getURI())) {
            throw OXHException.XMLF0010.create(m_sourceLoc, new Object[] { prefix, binding.getURI(), uri });
          }
        }
        splitNames.add(qname.asQName());
      } else {
        // Other atomic values are cast to xs:QName
        if (cast == null) {
          SimpleXMLValidator validator = m_context.getSimpleXMLValidator(m_staticContext);
          cast = new QNameCast(validator, m_tokenFactory, nsContext);
        }
        // Strings are cast with nsContext, which includes any bindings added by earlier QName
        // items in the same argument.
        splitNames.add(((QNameToken) cast.cast(token)).asQName());
      }
    } while (iter.hasNext());
    return splitNames;
  }

  public static final class XmlFileDeserializerFactory implements OXHDataFormat.DeserializerFactory {
    public OXHParameters createParameters() {
      return new XMLFileParameters();
    }

    public List<Signature> getOperatorSignature(OXHParameters params, Operator operator) throws XQueryException {
      // The multipart method takes precedence over both the argument count and the split setting.
      if (((XMLFileParameters) params).isMethodMultiPart()) {
        // fn:collection ($string as xs:string*) as document-node(element-node()*)*
        return SIGNATURE_STRING_STAR_DOCUMENT_UNTYPED_ELEMENTS_STAR;
      }

      // Untyped signature is based on whether function is invoked with 1 or 2 args

      List<XQueryType> argTypes = operator.getSignature().getInputTypes();
      // With one argument, the result type depends on whether the parameters ask for splitting.
      if (argTypes.size() < 2) {
        // fn:collection ($string as xs:string*) as node()*
        return ((XMLFileParameters) params).isSplit() ? SIGNATURE_STRING_STAR_ELEMENT_UNTYPED_STAR
            : SIGNATURE_STRING_STAR_DOCUMENT_UNTYPED_ELEMENT_STAR;
      }

      // Typed signature is based on xs:anyAtomicType* form of 2nd arg

      XQueryType argType = argTypes.get(1);
      // The second argument must be a sequence of atomic values whose item type can be cast to
      // xs:QName; otherwise XMLF0011 is raised at the operator's location.
      if (!argType.isSubtypeOf(XQueryType.ANYATOMICTYPE_STAR) || !argType.primeType().isCastableTo(XQueryType.QNAME, true)) {
        throw OXHException.XMLF0011.create(operator.getSourceLocation());
      }

      // fn:collection#2($string as xs:string*, $qnames as xs:anyAtomicType+) as element()*
      return SIGNATURE_STRING_STAR_ATOMIC_PLUS_ELEMENT_UNTYPED_STAR;
    }

    public Class<? extends TokenIterator> getOperatorImplClass(OXHParameters params) {
      return XMLFileCollection.class;
    }

    public OXHDataFormat.Deserializer createDeserializer(OXHParameters params, Object record, Context context,
        Context staticContext) throws XQueryException {
      XMLFileParameters xmlFileParams = (XMLFileParameters) params;
      // Split is checked first, so split records ignore the multipart method and the encoding
      // setting.
      if (xmlFileParams.isSplit()) {
        return new XmlInputFormatDeserializer(context, staticContext);
      }
      // The configured encoding is used only for the media type of the plain-file deserializer.
      Charset charset = params.getSerializationParameters().getEncodingIfSet();
      String mediaType = MediaType.Base.APPLICATION_XML.toString(charset);
      if (xmlFileParams.isMethodMultiPart()) {
        return new MultipartFileStreamAsDocumentDeserializer(context, staticContext);
      }
      return new FileStreamAsDocumentDeserializer(context, staticContext, mediaType);
    }

    /**
     * This deserializer does not report progress.
     */
    public boolean reportsProgress() {
      return false;
    }
  }

  private static final class FileStreamAsDocumentDeserializer extends OXHCollection.GenericDocumentDeserializer {
    private FileStreamAsDocumentDeserializer(Context context, Context staticContext, String mediaType) {
      super(context, staticContext, mediaType);
    }

    public void bind(Object record, Object fileInfo) throws IOException, XQueryException {
      Path path = ((FileStreamInputFormat.FileInfo) fileInfo).getPath();
      // The file's path URI becomes the document URI.
      bindDocument(record, path.toUri().toString(), true);
    }
  }

  private static final class MultipartFileStreamAsDocumentDeserializer extends OXHCollection.AbstractDeserializer {
    private final ParserFactory m_parserFactory;

    private MultipartFileStreamAsDocumentDeserializer(Context context, Context staticContext) {
      super(context, staticContext);
      // Woodstox is switched to multi-document parsing, so a file holding several concatenated
      // root documents is accepted instead of failing after the first one.
      Map<String, Object> config = Collections.<String, Object> singletonMap("com.ctc.wstx.fragmentMode",
          WstxInputProperties.PARSING_MODE_DOCUMENTS);
      m_parserFactory = new ParserFactory(staticContext, null, config);
    }

    public void bind(Object record, Object fileInfo) throws IOException, XQueryException {
      Path path = ((FileStreamInputFormat.FileInfo) fileInfo).getPath();
      InputStream inputStream = (InputStream) record;
      InputSource in = new InputSource(inputStream);
      in.setSystemId(path.toUri().toString());
      final StAXCursorAdaptor adaptor;
      try {
        // Only errors raised while the parser is being created are caught below and turned into
        // PARSE_ERROR with the file URI.
        adaptor = m_parserFactory.createParser(null, in, null, m_context, m_context.getTokenFactory(), null, null, true);
        adaptor.setMultipart(true);
        // The anonymous iterator opens and closes the adaptor together with itself, and it cannot
        // be cloned.
        GenericIterator iterator = new GenericIterator() {
          int ct = 0;

          public void open() throws XQueryException {
            super.open();
            adaptor.open();
          }

          public void close() throws XQueryException {
            super.close();
            adaptor.close();
          }

          public TokenIterator clone(CloningContext context) throws CloneNotSupportedException {
            throw new CloneNotSupportedException();
          }

          // Merges the parts into one document: only the first begin-document token is kept,
          // and end-document tokens are dropped except for the last one
          protected Token fetchNext() throws XQueryException {
            // ct counts begin-document tokens across all parts of the file, not per part. The loop
            // only skips tokens; it returns null once the parser has no more.
            while (true) {
              Token token = adaptor.next();
              if (token == null)
                return null;
              if (token.getKind() == Token.Kind.BEGIN_DOCUMENT) {
                // Only the first begin-document token is passed through; for example, with three
                // parts, the second and third begin-document tokens are dropped.
                if (++ct == 1)
                  return token;
              } else if (token.getKind() == Token.Kind.END_DOCUMENT && adaptor.hasNext()) {
              } else
                return token;
            }
          }
        };
        bind(iterator);
      } catch (XMLStreamException e) {
        throw XQueryDynamicException.PARSE_ERROR.create(m_sourceLoc, e,
            new Object[] { path.toUri().toString(), e.toString() });  
      }
    }
  }

  private final class XMLStreamInputSource extends OXHFileCollection.FileInputSource<LongWritable, XMLStreamReader> {
    /**
     * Element names at which the input format cuts records; these are written into the job
     * configuration in configure.
     */
    Set<QName> m_splitNames;

    public XMLStreamInputSource(Path[] paths, Set<QName> splitNames) {
      super(XMLStreamInputFormat.class, paths);
      m_splitNames = splitNames;
    }

    /**
     * super.configure sets the input format and paths first. The optional namespaces, entities and
     * charset are written only when they are set, so otherwise the input format's defaults apply.
     */
    public void configure(MRJob job) throws XQueryException, IOException {
      super.configure(job);
      Job jobConf = job.getHadoopJob();
      XMLStreamInputFormat.setSplitNames(jobConf, m_splitNames);
      // Reads the parameters of the enclosing collection's operator, which is why this is an inner
      // class and not a nested one.
      OXHImplementationDetails details = OXHImplementationDetails.get(XMLFileCollection.this.m_operator);
      XMLFileParameters params = (XMLFileParameters) details.getParameters();
      if (params.getSplitNamespaces() != null) {
        XMLStreamInputFormat.setSplitNamespaces(jobConf, params.getSplitNamespaces());
      }
      if (params.getSplitEntities() != null) {
        XMLStreamInputFormat.setSplitEntities(jobConf, params.getSplitEntities());
      }
      Charset charset = params.getSerializationParameters().getEncodingIfSet();
      if (charset != null) {
        XMLStreamInputFormat.setCharset(jobConf, charset);
      }
    }
  }

  /**
   * Strips the wrapping of a split record. The leading begin-document token is skipped and the
   * following token is returned. Reaching the end-document token, or running out, ends the sequence.
   */
  private static final class GetDocElement extends GenericIterator {
    TokenIterator m_input;

    private void bind(TokenIterator input) {
      m_input = input;
    }

    public void open() throws XQueryException {
      super.open();
      m_input.open();
    }

    public void close() throws XQueryException {
      super.close();
      m_input.close();
    }

    public TokenIterator clone(CloningContext context) throws CloneNotSupportedException {
      throw new CloneNotSupportedException();
    }

    protected Token fetchNext() throws XQueryException {
      // iterator must only return a single element or null
      Token token = m_input.next();
      if (token == null || token.getKind() == Token.Kind.END_DOCUMENT)
        return null;
      if (token.getKind() == Token.Kind.BEGIN_DOCUMENT) {
        // The token after begin-document is returned; per the class comment, a later call reaching
        // end-document ends the sequence.
        return m_input.next();
      }
      return token;
    }
  }

  private static final class XmlInputFormatDeserializer extends OXHCollection.GenericDocumentDeserializer {
    /**
     * One GetDocElement is reused for every record; bind replaces its input each time.
     */
    private final GetDocElement m_iter;
    
    private XmlInputFormatDeserializer(Context context, Context staticContext) {
      // Split records are passed on without a media type.
      super(context, staticContext, null);
      m_iter = new GetDocElement();
    }

    public void bind(Object record, Object key) throws IOException, XQueryException {
      m_iter.bind(getDocIterator(record, null, false));
      bind(m_iter);
    }
  }

  /**
   * Signature for the two-argument form: strings for the paths, at least one atomic value for the
   * split names, and untyped elements as the result.
   */
  protected static final List<Signature> SIGNATURE_STRING_STAR_ATOMIC_PLUS_ELEMENT_UNTYPED_STAR = Collections
      .<Signature> singletonList(new Signature(CollectionTools.newList(XQueryType.STRING_STAR, XQueryType.ANYATOMICTYPE_PLUS),
          TYPE_ELEMENT_UNTYPED_STAR));
}
