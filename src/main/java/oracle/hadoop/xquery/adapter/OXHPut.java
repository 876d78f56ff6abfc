/*
 * Base for Hadoop put() operators: it offers reusable argument signatures and key/value Writable
 * class pairs, and it refuses to initialize unless the connection runs in a MapReduce mode other
 * than the master. With more than one argument it reads the URI first and the value second. After
 * init() the first token fetched may be turned from a string into a text node. The nested
 * serializers turn the value iterator into one key/value pair and pass it to a Hadoop
 * RecordWriter, reusing one Writable and one buffer per serializer instance across calls.
 */
package oracle.hadoop.xquery.adapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.exceptions.OXHMessages;
import oracle.hadoop.xquery.util.ByteArrayOutputStream2;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.runtime.xquf.Put;
import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.StringToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.util.CollectionTools;
import oracle.xml.xquery.util.IOTools;
import oracle.xml.xquery.util.Pair;
import oracle.xml.xquery.xdbc.ConnectionMode;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;
import oracle.xml.xquery.xqjimpl.OXQCSerializationParameters;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.RecordWriter;

/**
 * A base class for put() implementations in oxh adapters.
 */
public class OXHPut extends Put {

  //
  // signatures for a typical put()
  //

  public static final List<Signature> SIGNATURE_ATOMIC_QUES =
      Collections.singletonList(new Signature(Collections
          .singletonList(XQueryType.ANYATOMICTYPE_QUES), XQueryType.EMPTY_SEQ));

  /**
   * Each signature list holds exactly one signature whose result type is the empty sequence, since
   * put() yields nothing; only the argument types differ between them.
   */
  public static final List<Signature> SIGNATURE_STRING =
      Collections.singletonList(new Signature(Collections
          .singletonList(XQueryType.STRING), XQueryType.EMPTY_SEQ));

  public static final List<Signature> SIGNATURE_STRING_STRING =
      Collections.singletonList(new Signature(CollectionTools.newList(
          XQueryType.STRING, XQueryType.STRING), XQueryType.EMPTY_SEQ));

  public static final List<Signature> SIGNATURE_NODE =
      Collections.singletonList(new Signature(Collections
          .singletonList(XQueryType.NODE), XQueryType.EMPTY_SEQ));

  public static final List<Signature> SIGNATURE_ITEM =
      Collections.singletonList(new Signature(Collections
          .singletonList(XQueryType.ITEM), XQueryType.EMPTY_SEQ));

  public static final List<Signature> SIGNATURE_ITEM_QUES =
      Collections.singletonList(new Signature(Collections
          .singletonList(XQueryType.ITEM_QUES), XQueryType.EMPTY_SEQ));

  public static final List<Signature> SIGNATURE_STRING_NODE =
      Collections.singletonList(new Signature(CollectionTools.newList(
          XQueryType.STRING, XQueryType.NODE), XQueryType.EMPTY_SEQ));

  //
  // key/value output class pairs
  //

  public static final Pair<Class<?>, Class<?>> OUTPUT_NULL_BYTES = pair(
      NullWritable.class, BytesWritable.class);

  /**
   * Each pair gives the key class first and the value class second, as built by pair(); the NULL_*
   * pairs suit serializers that keep the default NullWritable key.
   */
  public static final Pair<Class<?>, Class<?>> OUTPUT_NULL_TEXT = pair(
      NullWritable.class, Text.class);

  public static final Pair<Class<?>, Class<?>> OUTPUT_TEXT_TEXT = pair(
      Text.class, Text.class);

  public static final Pair<Class<?>, Class<?>> OUTPUT_TEXT_BYTES = pair(
      Text.class, BytesWritable.class);

  /**
   * True from init() until the first input token is fetched; fetchNextInputToken clears it on that
   * first fetch whether or not any conversion happens.
   */
  protected boolean m_first;

  /**
   * Create a new instance
   * 
   * @param context
   *          the context
   * @param staticContext
   *          the static context
   * @param inputs
   *          the inputs
   */
  public OXHPut(Context context, Context staticContext, TokenIterator[] inputs) {
    super(context, staticContext, inputs);
  }

  @Override
  protected void initInputIndexes() {
    // With two or more arguments the URI is argument 0 and the value argument 1; with one argument
    // the choice is left to Put.
    if (m_operator.getArity() > 1) {
      m_uriIndex = 0;
      m_inputIndex = 1;
    } else {
      super.initInputIndexes();
    }
  }

  @Override
  public void init() throws XQueryException {
    super.init();

    ConnectionMode mode =
        m_context.getConnectionContext().getConnection().getConnectionMode();
    // Any non-MapReduce mode is rejected, and so is the MapReduce master mode; the offending mode
    // is passed into the error message.
    if (!mode.isMapReduce() || mode == ConnectionMode.MAPREDUCE_MASTER) {
      throw new IllegalStateException(OXHMessages.get(28, mode));
    }
    // Set only after the mode check passes, so the first-token conversion applies to the first
    // token fetched after each successful init().
    m_first = true;
  }

  @Override
  protected Token fetchNextInputToken() throws XQueryException {
    Token token = super.fetchNextInputToken();
    if (m_first) {
      m_first = false;
      if (isConvertFirstStringToText()) {
        // A null token (empty input) or a non-string first token passes through unchanged, and
        // later string tokens are never converted because m_first is already false.
        if (token != null && token.getKind() == Token.Kind.STRING) {
          // pass the first string value on as a text node
          token = m_tokenFactory.createText(((StringToken) token).getStringValue());
        }
      }
    }
    return token;
  }

  /**
   * If true, a first input token holding a string is converted to a text node.
   */
  protected boolean isConvertFirstStringToText() {
    // Returning false leaves every token as fetched; m_first is still cleared on the first fetch.
    return true;
  }

  /**
   * Get the first argument, the URI.
   */
  protected String fetchURI() throws XQueryException {
    return fetchURIImpl();
  }

  /**
   * Use optimized methods to convert Writable to bytes.
   * 
   * @param value
   *          byte container
   * @param exactSize
   *          if true, then @return has length equal to data occupied by the
   *          Writable
   * @return byte buffer, possibly larger than Writable
   */
  public static byte[] asByteArray(final BytesWritable value,
      final boolean exactSize) {
    byte data[] = value.getBytes();
    int valueLength = value.getLength();
    // getBytes() returns the backing buffer, which can be longer than getLength(). Example: a
    // 16-byte buffer holding 10 bytes is copied to a 10-byte array. A buffer whose length equals
    // getLength() is returned uncopied unless exactSize is true, in which case a copy is always
    // made.
    return data.length == valueLength && !exactSize ? data : Arrays.copyOf(
        data, valueLength);
  }

  public static ByteArrayInputStream asByteInputStream(BytesWritable value) {
    // Reads straight from the backing array without copying, bounded by getLength() so bytes past
    // the logical end are not exposed.
    return new ByteArrayInputStream(value.getBytes(), 0, value.getLength());
  }

  protected final OXHContext getOXHContext() {
    return OXHContext.get(m_context);
  }

  protected static Pair<Class<?>, Class<?>> pair(
      Class<? extends Writable> keyClass, Class<? extends Writable> valueClass) {
    return Pair.of(keyClass, valueClass);
  }

  /**
   * Base for serializers that write key/value pairs to a record writer.
   */
  protected static abstract class AbstractSerializerBase implements
      OXHDataFormat.Serializer {

    protected static final Writable NULL_WRITABLE = NullWritable.get();

    protected final TokenIterator m_valueIter;

    protected final RecordWriter m_writer;

    protected AbstractSerializerBase(TokenIterator valueIter, RecordWriter writer) {
      m_valueIter = valueIter;
      m_writer = writer;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected void write(final Object key, final Object value)
        throws XQueryException, IOException, InterruptedException {
      // Raw RecordWriter call, so the key and value objects must match the classes the job's
      // output format expects; no compile-time check enforces this.
      m_writer.write(key, value);
    }

    protected static ByteArrayOutputStream2 newBuffer() {
      return new ByteArrayOutputStream2(1024);
    }

  }

  public static abstract class AbstractSerializer extends AbstractSerializerBase {

    protected AbstractSerializer(TokenIterator valueIter,
        RecordWriter<?, ?> writer) {
      super(valueIter, writer);
    }

    @Override
    public final void serialize(String key) throws XQueryException,
        IOException, InterruptedException {
      // Java evaluates arguments left to right, so serializeKey runs before serializeValue, and
      // both receive the same string. The returned Writables are reused by the next call, so the
      // writer must consume them within write().
      write(serializeKey(key), serializeValue(key));
    }

    protected Object serializeKey(String fileName) throws XQueryException,
        IOException {
      // Default key for value-only outputs; NullWritable.get() returns the shared singleton.
      return NULL_WRITABLE;
    }

    protected abstract Object serializeValue(String fileName)
        throws XQueryException, IOException;
  }

  public static class AtomicTextSerializer extends AbstractSerializer {

    private final Text m_valueWritable;

    public AtomicTextSerializer(TokenIterator valueIter, RecordWriter writer) {
      super(valueIter, writer);
      m_valueWritable = new Text();
    }

    @Override
    protected Object serializeValue(String key) throws XQueryException,
        IOException {
      // The iterator is opened and closed around each call, and only its first item is read. That
      // item must be atomic for the cast below; an empty sequence yields an empty Text instead.
      m_valueIter.open();

      Token token = m_valueIter.next();
      if (token != null) {
        m_valueWritable.set(((AtomicToken) token).serialize());
      } else {
        m_valueWritable.clear();
      }

      m_valueIter.close();

      return m_valueWritable;
    }
  }

  public static class AtomicTextKeyValueSerializer extends AtomicTextSerializer {

    private final Text m_keyWritable;

    public AtomicTextKeyValueSerializer(TokenIterator valueIter,
        RecordWriter writer) {
      super(valueIter, writer);
      m_keyWritable = new Text();
    }

    @Override
    protected Writable serializeKey(String key) throws XQueryException,
        IOException {
      // The string passed to serialize() becomes the record key, written beside the atomic value.
      m_keyWritable.set(key);
      return m_keyWritable;
    }
  }

  public static class TextSerializer extends AbstractSerializer {

    private final oracle.xml.xquery.serialization.Serializer m_serializer;
    private final Text m_valueWritable;
    private final ByteArrayOutputStream2 m_valueBuf;

    public TextSerializer(TokenIterator valueIter, RecordWriter writer,
        OXQCSerializationParameters serOptions) {
      super(valueIter, writer);
      // Hadoop Text holds UTF-8 bytes, so any other requested encoding is rejected with the
      // charset name as the message; null options skip this check.
      if (serOptions != null) {
        Charset charSet = serOptions.getEncoding();
        if (!IOTools.UTF_8.equals(charSet)) {
          throw new IllegalArgumentException(charSet.name());
        }
      }
      m_serializer =
          new oracle.xml.xquery.serialization.Serializer(serOptions);
      m_valueWritable = new Text();
      m_valueBuf = newBuffer();
    }

    @Override
    public Writable serializeValue(String key) throws XQueryException,
        IOException {
      // The buffer is reset so it holds only this record. Text.set copies the first getCount()
      // bytes, so the buffer may be reused on the next call.
      m_valueBuf.reset();

      m_serializer.serialize(m_valueIter, m_valueBuf);
      m_valueWritable.set(m_valueBuf.getBuffer(), 0, m_valueBuf.getCount());

      return m_valueWritable;
    }
  }

  /**
   * Subclasses share one serializer built from serOptions and one buffer started at 1024 bytes;
   * each subclass chooses the Writable the bytes are copied into.
   */
  public static abstract class XMLSerializer extends AbstractSerializer {

    protected final oracle.xml.xquery.serialization.Serializer m_serializer;
    protected final ByteArrayOutputStream2 m_valueBuf;

    public XMLSerializer(TokenIterator valueIter, RecordWriter writer,
        OXQCSerializationParameters serOptions) {
      super(valueIter, writer);
      m_serializer =
          new oracle.xml.xquery.serialization.Serializer(serOptions);
      m_valueBuf = newBuffer();
    }
  }

  public static class BytesWritableXMLSerializer extends XMLSerializer {

    protected final BytesWritable m_valueWritable;

    public BytesWritableXMLSerializer(TokenIterator valueIter,
        RecordWriter writer, OXQCSerializationParameters serOptions) {
      super(valueIter, writer, serOptions);
      m_valueWritable = new BytesWritable();
    }

    @Override
    public Writable serializeValue(String key) throws XQueryException,
        IOException {
      m_valueBuf.reset();
      // The whole value sequence is serialized in the encoding given by serOptions.
      // BytesWritable.set copies exactly getCount() bytes, so the shared buffer can be reset next
      // time.
      m_serializer.serialize(m_valueIter, m_valueBuf);
      m_valueWritable.set(m_valueBuf.getBuffer(), 0, m_valueBuf.getCount());
      return m_valueWritable;
    }

  }

  public static class TextXMLSerializer extends XMLSerializer {

    private final Text m_text;

    public TextXMLSerializer(TokenIterator valueIter, RecordWriter writer,
        OXQCSerializationParameters serOptions) {
      super(valueIter, writer, serOptions);
      m_text = new Text();

      // Forced to UTF-8 whatever serOptions requested, because the bytes are stored in a Text,
      // which holds UTF-8.
      m_serializer.setEncoding(IOTools.UTF_8);
    }

    @Override
    protected Object serializeValue(String fileName) throws XQueryException,
        IOException {
      m_valueBuf.reset();
      m_serializer.serialize(m_valueIter, m_valueBuf);
      m_text.set(m_valueBuf.getBuffer(), 0, m_valueBuf.getCount());
      return m_text;
    }
  }
}
