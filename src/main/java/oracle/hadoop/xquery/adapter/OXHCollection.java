/*
 * Supplies the shared machinery for XQuery collection functions running on Hadoop: a
 * function-iterator base that refuses to initialise outside the MapReduce master connection mode,
 * XQuery types and single-signature lists built once in a static block, and deserializers that
 * turn Hadoop Text and BytesWritable records into XQuery token streams. A deserializer is rebound
 * for each record through bind(value, key). The document variants parse the record's bytes through
 * a shared OXQEntity and Doc.createDocumentIterator, while the string and text variants replace
 * the value of a ConstantIterator. AbstractDeserializer forwards every iterator call to whatever
 * iterator was last passed to its bind, so binding has to happen before open or next.
 */
package oracle.hadoop.xquery.adapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.exceptions.OXHInternalException;
import oracle.hadoop.xquery.exceptions.OXHMessages;
import oracle.xml.xquery.OXQEntity;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.iterators.AbstractIterator;
import oracle.xml.xquery.iterators.FunctionIterator;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.runtime.core.ConstantIterator;
import oracle.xml.xquery.runtime.sequences.Doc;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.runtime.util.TokenBuffer;
import oracle.xml.xquery.store.DataSource;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.Identifier;
import oracle.xml.xquery.tokens.NodeToken;
import oracle.xml.xquery.tokens.StringToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.types.XQueryTypeDocumentNode;
import oracle.xml.xquery.util.CollectionTools;
import oracle.xml.xquery.util.IOTools;
import oracle.xml.xquery.util.MediaType;
import oracle.xml.xquery.xdbc.ConnectionMode;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;

/**
 * Common base class for collection functions.
 */
public abstract class OXHCollection extends FunctionIterator
{
  /**
   * Shared zero-length array, for places that need an empty set of argument iterators without
   * allocating a new one.
   */
  public static final TokenIterator[] TOKEN_ITERATOR_EMPTY_ARRAY =
    new TokenIterator[0];

  // Types

  protected static final XQueryType TYPE_ELEMENT_UNTYPED_STAR;
  /**
   * These finals are assigned only in the static block below.
   */
  protected static final XQueryType TYPE_DOCUMENT_UNTYPED_ELEMENT;
  protected static final XQueryType TYPE_DOCUMENT_UNTYPED_ELEMENT_QUES;
  protected static final XQueryType TYPE_DOCUMENT_UNTYPED_ELEMENT_STAR;
  protected static final XQueryType TYPE_DOCUMENT_UNTYPED_ELEMENTS_STAR;

  // Signatures

  // Signatures where the return type matches that of the last argument
  // of the target function.

  protected static final List<Signature>
    SIGNATURE_STRING_STAR_DOCUMENT_UNTYPED_ELEMENT_STAR;
  protected static final List<Signature>
    SIGNATURE_STRING_STAR_DOCUMENT_UNTYPED_ELEMENTS_STAR;

  // Signatures where the return type is hardcoded and unrelated
  // to the last argument of the target function.

  protected static final List<Signature>
    SIGNATURE_STRING_STAR_ELEMENT_TYPED_STAR;
  protected static final List<Signature>
    SIGNATURE_STRING_STAR_ELEMENT_UNTYPED_STAR;
  protected static final List<Signature>
    SIGNATURE_STRING_STAR_TEXT_STAR;

  protected static final List<Signature>
    SIGNATURE_STRING_STAR_STRING_STAR;

  // Signatures with optional parameter where the return type matches
  // that of the last argument of the target function.

  protected static final List<Signature>
    SIGNATURE_STRING_STAR_STRING_QUES_DOCUMENT_UNTYPED_ELEMENT_STAR;

  protected static final List<Signature>
    SIGNATURE_STRING_STAR_STRING_QUES_DOCUMENT_UNTYPED_ELEMENTS_STAR;

  // Signatures with optional parameter where the return type is hardcoded
  // and unrelated to the last argument of the target function.

  protected static final List<Signature>
    SIGNATURE_STRING_STAR_STRING_QUES_STRING_STAR;

  /**
   * Hands the argument iterators to FunctionIterator; fetchString later reads arguments by
   * position from m_subIters.
   */
  protected OXHCollection(Context context,
                          Context staticContext,
                          TokenIterator[] iters)
  {
    super(context, staticContext, iters);
  }

  /**
   * The base initialisation runs first, then the connection mode is checked, so using a collection
   * function in any mode other than MAPREDUCE_MASTER fails with an IllegalStateException whose
   * message includes that mode.
   */
  @Override
  protected void init() throws XQueryException
  {
    super.init();

    ConnectionMode mode =
      m_context.getConnectionContext().getConnection().getConnectionMode();

    if (mode != ConnectionMode.MAPREDUCE_MASTER)
      throw new IllegalStateException(OXHMessages.get(28, mode));
  }

  /**
   * Looks up the Hadoop-specific context for this iterator's dynamic context on every call;
   * nothing is cached here.
   */
  protected final OXHContext getOXHContext()
  {
    return OXHContext.get(m_context);
  }

  /**
   * Returns the string value of the next item of argument i, or null when fewer than i+1 arguments
   * exist or that argument has no further item; with one argument, fetchString(1) is null. Each
   * call advances that argument's iterator, so a second call for the same index yields its next
   * item, and a token that is not a StringToken fails the cast.
   */
  protected final String fetchString(int i) throws XQueryException
  {
    StringToken tok = null;

    if ((m_subIters.length > i) && (tok = (StringToken)m_subIters[i].next()) != null)
      return tok.getStringValue();

    return null;
  }

  /**
   * The types are built inside a try because their factories declare XQueryException, which is
   * rethrown unchecked as OXHInternalException so class initialisation fails outright; the
   * signature lists below then reuse those types.
   */
  static
  {
    try
    {
      TYPE_ELEMENT_UNTYPED_STAR = XQueryType.starOf(XQueryType.UNTYPEDELEMENT);
      TYPE_DOCUMENT_UNTYPED_ELEMENTS_STAR =
        XQueryType.of(XQueryType.UNTYPEDDOCUMENT, 4);
      // This must be built before the next two types, which are derived from it.
      TYPE_DOCUMENT_UNTYPED_ELEMENT =
        XQueryType.of(XQueryTypeDocumentNode.of(XQueryType.UNTYPEDELEMENT),
                      Context.staticContext.getTypeManager());
      TYPE_DOCUMENT_UNTYPED_ELEMENT_QUES =
        XQueryType.of(TYPE_DOCUMENT_UNTYPED_ELEMENT,
                      2);
      TYPE_DOCUMENT_UNTYPED_ELEMENT_STAR =
        XQueryType.of(TYPE_DOCUMENT_UNTYPED_ELEMENT,
                      4);
    }
    catch (XQueryException ex)
    {
      throw new OXHInternalException(ex);
    }

    // Every one-parameter signature below shares this single string* parameter list.
    List<XQueryType> PARAM_STAR =
      Collections.singletonList(XQueryType.STRING_STAR);

    SIGNATURE_STRING_STAR_STRING_STAR =
      Collections.singletonList(new Signature(PARAM_STAR,
                                              XQueryType.STRING_STAR));

    SIGNATURE_STRING_STAR_TEXT_STAR =
      Collections.singletonList(new Signature(PARAM_STAR,
                                              XQueryType.TEXT_STAR));

    SIGNATURE_STRING_STAR_ELEMENT_TYPED_STAR =
      Collections.singletonList(new Signature(PARAM_STAR,
                                              XQueryType.ANYELEMENT_STAR));

    SIGNATURE_STRING_STAR_ELEMENT_UNTYPED_STAR =
      Collections.singletonList(new Signature(PARAM_STAR,
                                              TYPE_ELEMENT_UNTYPED_STAR));

    SIGNATURE_STRING_STAR_DOCUMENT_UNTYPED_ELEMENT_STAR =
      Collections.singletonList(new Signature(PARAM_STAR,
                                              TYPE_DOCUMENT_UNTYPED_ELEMENT_STAR));

    SIGNATURE_STRING_STAR_DOCUMENT_UNTYPED_ELEMENTS_STAR =
      Collections.singletonList(new Signature(PARAM_STAR,
                                              TYPE_DOCUMENT_UNTYPED_ELEMENTS_STAR));

    // Parameter list for the signatures with a second, optional string argument; fetchString(1)
    // returns null when that argument is empty.
    List<XQueryType> OPT_PARAM_STAR_QUES =
      CollectionTools.newList(XQueryType.STRING_STAR, XQueryType.STRING_QUES);

    SIGNATURE_STRING_STAR_STRING_QUES_STRING_STAR =
      Collections.singletonList(new Signature(OPT_PARAM_STAR_QUES,
                                              XQueryType.STRING_STAR));

    SIGNATURE_STRING_STAR_STRING_QUES_DOCUMENT_UNTYPED_ELEMENT_STAR =
      Collections.singletonList(new Signature(OPT_PARAM_STAR_QUES,
                                              TYPE_DOCUMENT_UNTYPED_ELEMENT_STAR));

    SIGNATURE_STRING_STAR_STRING_QUES_DOCUMENT_UNTYPED_ELEMENTS_STAR =
      Collections.singletonList(new Signature(OPT_PARAM_STAR_QUES,
                                              TYPE_DOCUMENT_UNTYPED_ELEMENTS_STAR));
  }

  /*
   * OXHDataFormat.Deserializer implementation classes.
   */

  public static final class TextAsDocumentDeserializer
    extends GenericDocumentDeserializer
  {
    /**
     * XML media type with UTF-8 charset, computed once and given to the OXQEntity of every
     * instance.
     */
    private static final String APPLICATION_XML_UTF8 =
      MediaType.Base.APPLICATION_XML.toString(IOTools.UTF_8);

    public TextAsDocumentDeserializer(Context context,
                                      Context staticContext)
    {
      super(context, staticContext, APPLICATION_XML_UTF8);
    }

    /**
     * Wraps only the first getLength() bytes of the Text buffer, since the backing array can be
     * longer than the valid data, and parses them as a document with no base URI and strip set to
     * false; the key is ignored.
     */
    @Override
    public void bind(Object value, Object key)
      throws IOException, XQueryException
    {
      Text text = (Text)value;

      InputStream xmlInput =
        new ByteArrayInputStream(text.getBytes(),
                                 0,
                                 text.getLength());

      bindDocument(xmlInput, null, false);
    }
  } // TextAsDocumentDeserializer

  public static final class TextAsStringDeserializer
    extends GenericStringDeserializer
  {
    public TextAsStringDeserializer(Context context,
                                    Context staticContext)
    {
      super(context, staticContext);
    }

    @Override
    public void bind(Object value, Object key)
      throws IOException, XQueryException
    {
      // Uses the value's toString(), so the value need not be a Text; the key is ignored.
      bindString(value.toString());
    }
  } // TextAsStringDeserializer

  /*
   * OXHDataFormat.Deserializer helper classes.
   */

  public static abstract class AbstractDeserializer
    extends AbstractIterator
    implements OXHDataFormat.Deserializer
  {
    /**
     * Iterator for the current record; it stays null until bind is first called, and every
     * delegating method below dereferences it.
     */
    private TokenIterator m_value;

    protected AbstractDeserializer(Context context,
                                   Context staticContext)
    {
      super(context, staticContext);
    }

    /**
     * Swaps in the delegate for the next record; the previous delegate is not closed here.
     */
    protected final void bind(TokenIterator value)
    {
      m_value = value;
    }

    // Implement relevant TokenIterator interface methods to
    // delegate to m_value.

    @Override
    public final void open() throws XQueryException
    {
      m_value.open();
    }

    @Override
    public final boolean isOpen()
    {
      return m_value.isOpen();
    }

    @Override
    public final Token next() throws XQueryException
    {
      return m_value.next();
    }

    @Override
    public final boolean hasNext() throws XQueryException
    {
      return m_value.hasNext();
    }

    @Override
    public final Token peekNext() throws XQueryException
    {
      return m_value.peekNext();
    }

    @Override
    public final void skipToNextNode() throws XQueryException
    {
      m_value.skipToNextNode();
    }

    @Override
    public final void skipItems (long maxItemCount) throws XQueryException
    {
      m_value.skipItems(maxItemCount);
    }

    @Override
    public final void close() throws XQueryException
    {
      m_value.close();
    }

    /**
     * Always throws, so these deserializers cannot be cloned.
     */
    public final TokenIterator clone(CloningContext cloningContext)
      throws CloneNotSupportedException
    {
      throw new CloneNotSupportedException();
    }

    /**
     * Creates an InputStream whose contents are used for the lifetime
     * of the InputStream.  Use with care to avoid reading stale data.
     */
    public static InputStream getInputSteam(BytesWritable value)
    {
      // Only the first getLength() bytes are valid data; ByteArrayInputStream reads the given
      // array without copying it, so refilling the same BytesWritable changes what an unread
      // stream returns.
      return new ByteArrayInputStream(value.getBytes(), 0, value.getLength());
    }

    /**
     * Creates an InputStream whose contents are used for the lifetime
     * of the InputStream.  Use with care to avoid reading stale data.
     */
    public static InputStream getUTF8Stream(Text value)
    {
      // Assumes UTF8
      return new ByteArrayInputStream(value.getBytes(), 0, value.getLength());
    }
  } // AbstractDeserializer

  /**
   * Holds one constant string token that bindString replaces per record; it is the empty string
   * until the first bind.
   */
  public static abstract class GenericStringDeserializer
    extends ConstantIterator
    implements OXHDataFormat.Deserializer
  {
    public GenericStringDeserializer(Context context,
                                     Context staticContext)
    {
      super(context, staticContext,
            BasicTokenFactory.EMPTY_STRING);
    }

    protected void bindString(CharSequence value)
    {
      setValue(m_tokenFactory.createString(value));
    }
  } // GenericStringDeserializer

  /**
   * For each record, produces the text node child of a newly stored document that contains only
   * that text, so the returned node has a document node as its parent.
   */
  public static abstract class GenericTextWithDocumentDeserializer
    extends ConstantIterator
    implements OXHDataFormat.Deserializer
  {
    /**
     * Scratch buffer reused across records and cleared at the start of every bindText.
     */
    private final TokenBuffer m_buf = new TokenBuffer();

    public GenericTextWithDocumentDeserializer(Context context,
                                               Context staticContext)
    {
      super(context, staticContext,
            BasicTokenFactory.EMPTY_STRING);
    }

    public final void bindText(CharSequence text, String documentURI)
      throws IOException, XQueryException
    {
      TokenFactory factory = getTokenFactory();

      m_buf.clear();
      // A URI token is created only when documentURI is non-null; otherwise the document node is
      // built with null.
      m_buf.add(factory.createBeginDocument((documentURI != null) ?
                                            factory.createURI(documentURI) : null)
               );
      // The content is wrapped as an untypedAtomic value before becoming the text node.
      m_buf.add(factory.createText(factory.createUntypedAtomic(text)));
      m_buf.add(factory.createEndDocument());

      TokenIterator source = m_buf.iterator();

      // Storing the three-token sequence gives the nodes identities in the store; the first token
      // read back is the document node.
      TokenIterator storedSource = m_context.getStore().getStoredSequence(source, null);
      storedSource.open();

      // Document nodes in the token store have exactly one child.

      Identifier id = ((NodeToken)storedSource.next()).getID();

      DataSource dataSource = id.getDataSource();

      // Moves from the document node to its first child, the text node, which becomes this
      // iterator's constant value.
      id = dataSource.getFirstChild(id);

      setValue(dataSource.getNode(id));
    }
  } // GenericTextWithDocumentDeserializer

  public static abstract class GenericDocumentDeserializer
    extends AbstractDeserializer
  {
    /**
     * One entity reused for every record; getDocIterator sets its data and clears it again after
     * each parse.
     */
    private final OXQEntity m_documentEntity;

    protected GenericDocumentDeserializer(Context context,
                                          Context staticContext,
                                          String mediaType)
    {
      super(context, staticContext);

      m_documentEntity = new OXQEntity(null, mediaType);
    }

    protected void bindDocument(Object source,
                                String baseURI,
                                boolean strip)
      throws XQueryException
    {
      // Parses source and makes the resulting iterator the delegate that AbstractDeserializer
      // forwards to.
      bind(getDocIterator(source, baseURI, strip));
    }

    protected TokenIterator getDocIterator(Object source,
                                           String baseURI,
                                           boolean strip)
      throws XQueryException
    {
      m_documentEntity.setData(source);

      // Node handling: 0 strips, 1 preserves.
      int nodeHandling = strip
        ? 0
        : 1;

      m_documentEntity.setProperty(0,
                                   nodeHandling);
      try
      {
        // The finally block clears the data whether createDocumentIterator returns or throws, so a
        // failed record does not stay attached to the shared entity.
        return Doc.createDocumentIterator(m_documentEntity,
                                          baseURI,
                                          m_context,
                                          m_staticContext,
                                          m_tokenFactory,
                                          m_sourceLoc,
                                          true).getIterator();
      }
      finally
      {
        // Release the reference to the source.
        m_documentEntity.setData(null);
      }
    }
  } // GenericDocumentDeserializer
}
