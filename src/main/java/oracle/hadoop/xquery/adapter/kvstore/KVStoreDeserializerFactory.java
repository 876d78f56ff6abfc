/*
 * Chooses and builds the deserializer, the XQuery function signatures and the token-iterator class
 * for reading Oracle NoSQL Database data, based on the API (KV, LOB or TABLE) and the output
 * method in KVStoreParameters. getOperatorSignature and createDeserializer follow the same
 * decision tree. Avro XML applies only to KV, Tika applies to KV and LOB, then the serialization
 * method picks XML, CSX or text, and TABLE accepts only JSON text. The value getters hide whether
 * a value arrives as a KV Value or as a LOB InputStream, so the same text and document
 * deserializers serve both APIs. Iterator classes and reflectively loaded deserializer
 * constructors are cached after their first lookup.
 */
package oracle.hadoop.xquery.adapter.kvstore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import oracle.hadoop.xquery.adapter.OXHCollection.AbstractDeserializer;
import oracle.hadoop.xquery.adapter.OXHCollection.GenericDocumentDeserializer;
import oracle.hadoop.xquery.adapter.OXHCollection.GenericStringDeserializer;
import oracle.hadoop.xquery.adapter.OXHCollection.GenericTextWithDocumentDeserializer;
import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHDataFormat.Deserializer;
import oracle.hadoop.xquery.adapter.OXHDataFormat.DeserializerFactory;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.adapter.avro.AvroToTokens;
import oracle.hadoop.xquery.adapter.kvstore.KVStoreParameters.KVStoreAPI;
import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.exceptions.OXHMessages;
import oracle.kv.FaultException;
import oracle.kv.Value;
import oracle.kv.avro.AvroCatalog;
import oracle.kv.avro.GenericAvroBinding;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.util.IOTools;
import oracle.xml.xquery.util.MediaType;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;

/**
 * Factory for creating deserializers and token iterators for Oracle NoSQL
 * Database.
 */
public class KVStoreDeserializerFactory
  extends KVStoreSerDeFactory
  implements DeserializerFactory
{
  /**
   * Name of the Tika deserializer class, resolved through the TIKA data format and loaded only by
   * reflection in createTikaDeserializer.
   */
  public static final String TIKA_DESERIALIZER_CLASS_NAME =
    OXHDataFormat.TIKA.getClassName("KVStoreTikaDeserializer");

  /**
   * Cached Tika deserializer constructor; volatile so the double-checked lookup in
   * createTikaDeserializer makes it visible to other threads once it is set.
   */
  private static volatile Constructor<? extends Deserializer>
    TIKA_DESERIALIZER_CONSTR;

  public static final String TABLE_JSON_TEXT_DESERIALIZER_CLASS_NAME =
    OXHDataFormat.KV.getClassName("KVStoreTableJsonTextDeserializer");

  /**
   * Cached constructor for the table JSON text deserializer, filled on first use by
   * createTableJsonTextDeserializer.
   */
  private static volatile Constructor<? extends Deserializer>
    TABLE_JSON_TEXT_DESERIALIZER_CONSTR;

  /**
   * Signature lists supplied by the subclass; getOperatorSignature returns one of them unchanged,
   * depending on the API and method.
   */
  private final List<Signature> m_xmlSignature;
  private final List<Signature> m_avroXmlSignature;
  private final List<Signature> m_tikaSignature;
  private final List<Signature> m_textSignatureKey;
  private final List<Signature> m_textSignatureNoKey;
  private final List<Signature> m_tableJsonTextSignature;

  /**
   * Maps each API to the class name of its token iterator; getOperatorImplClass resolves these
   * names lazily.
   */
  private final Map<KVStoreParameters.KVStoreAPI, String> m_opImpls;
  /**
   * Per-API cache of resolved iterator classes, guarded by synchronizing on this factory.
   */
  private final Map<KVStoreParameters.KVStoreAPI, Class<? extends TokenIterator>> m_opImplClasses;

  KVStoreDeserializerFactory(
    Map<KVStoreParameters.KVStoreAPI, String> opImpls,
    List<Signature>                           xmlSignature,
    List<Signature>                           avroXmlSignature,
    List<Signature>                           tikaSignature,
    List<Signature>                           textSignatureKey,
    List<Signature>                           textSignatureNoKey,
    List<Signature>                           tableJsonTextSignature)
  {
    m_opImpls                 = opImpls;
    m_xmlSignature            = xmlSignature;
    m_avroXmlSignature        = avroXmlSignature;
    m_tikaSignature           = tikaSignature;
    m_textSignatureKey        = textSignatureKey;
    m_textSignatureNoKey      = textSignatureNoKey;
    m_tableJsonTextSignature  = tableJsonTextSignature;
    m_opImplClasses           =
      new EnumMap<KVStoreAPI, Class<? extends TokenIterator>>(KVStoreAPI.class);
  }

  /**
   * Picks the signature list with the same branching as createDeserializer, so the declared
   * function types match the deserializer that will be built. Example: KV API with the text method
   * and m_getKey true returns m_textSignatureKey.
   */
  @Override
  public List<Signature> getOperatorSignature(
    OXHParameters parameters,
    Operator      op)
  {
    switch(((KVStoreParameters)parameters).getAPI())
    {
      case KV:
        // Avro XML is checked only for KV; if it is not set, control falls through to the LOB
        // checks below.
        if(((KVStoreParameters)parameters).isMethodAvroXML())
        {
          return m_avroXmlSignature;
        }
        // intentional fall-thru, also applies to the API.KV
      case LOB:
        // try the TIKA parser
        if(((KVStoreParameters)parameters).isMethodTika())
        {
          return m_tikaSignature;
        }

        // otherwise, return xml, text or csx
        switch(parameters.getSerializationParameters().getMethodEnum())
        {
          // CSX and XML both produce documents, so they share the XML signature.
          case ORACLE_CSX:
          case XML:
            return m_xmlSignature;

          case TEXT:
            return
              ((KVStoreParameters)parameters).m_getKey ?
              m_textSignatureKey :
              m_textSignatureNoKey;

          default:
            // Any other serialization method is unsupported for KV and LOB and surfaces as an
            // IllegalStateException naming that method.
            throw new IllegalStateException(
              String.valueOf(parameters.getSerializationParameters().getMethodEnum()));
        }

      // Tables accept only the JSON text method; any other method fails with the method name as
      // the message.
      case TABLE:
        if(((KVStoreParameters)parameters).isMethodJsonText())
        {
          return m_tableJsonTextSignature;
        }
        throw new IllegalStateException(
          ((KVStoreParameters)parameters).getMethod());

      default:
        throw new IllegalStateException(
          String.valueOf(((KVStoreParameters)parameters).getAPI()));
    }
  }

  /**
   * Resolves the token iterator class for the API, loading it by name on the first request and
   * reusing the cached Class afterwards.
   */
  @Override
  public Class<? extends TokenIterator> getOperatorImplClass(
    OXHParameters parameters)
    throws XQueryException
  {
    KVStoreParameters.KVStoreAPI api =
      ((KVStoreParameters)parameters).getAPI();

    Class<? extends TokenIterator> op;

    // The whole get, load and put sequence runs under the lock, so concurrent callers never
    // interleave lookups and stores in the shared EnumMap.
    synchronized(this)
    {
      op = m_opImplClasses.get(api);

      if(op == null)
      {
        String className = m_opImpls.get(api);
        try
        {
          op = Class.forName(className).
            asSubclass(TokenIterator.class);
        }
        catch(final ClassNotFoundException e)
        {
          // A missing class is reported as OXH0010 with the original exception as the cause.
          throw OXHException.OXH0010.create(e, new Object[0]);
        }

        m_opImplClasses.put(api, op);
      }
    }
    return op;
  }

  /**
   * Builds the deserializer that turns each fetched value into tokens. serializationContext is
   * used only on the Tika path, where it is cast to the media type string.
   */
  @Override
  public Deserializer
  createDeserializer(
    OXHParameters parameters,
    Object        serializationContext,
    Context       context,
    Context       staticContext)
    throws XQueryException
  {
    // Stays null unless the KV case sets it; the LOB case fills in the LOB getter further down.
    KVStoreValueGetter valueGetter = null;

    switch(((KVStoreParameters)parameters).getAPI())
    {
      case KV:
        // KV API may have avro values

        valueGetter = KVStoreValueGetterImpl.INSTANCE;

        // KV with Avro XML decodes values through an Avro binding rather than reading them as
        // bytes or text.
        if(((KVStoreParameters)parameters).isMethodAvroXML())
        {
          return new AvroValueAsDocumentDeserializer(
            context, staticContext,
            valueGetter, (KVStoreParameters)parameters);
        }
        // intentional fall-thru

      case LOB:
        // try the TIKA parser
        if(((KVStoreParameters)parameters).isMethodTika())
        {
          return createTikaDeserializer(
            ((KVStoreParameters)parameters),
            (String)serializationContext,
            context, staticContext);
        }

        // Still null only when the API is LOB, because KV sets the Value-based getter before
        // falling through.
        if(valueGetter == null)
        {
          valueGetter = KVStoreLOBValueGetterImpl.INSTANCE;
        }

        // otherwise, return xml, text or csx
        switch(parameters.getSerializationParameters().getMethodEnum())
        {
          // With m_getKey the decoded text is bound together with the key; without it, only the
          // decoded string is bound.
          case TEXT:
            return
              ((KVStoreParameters)parameters).m_getKey ?
              new ValueAsTextDeserializer(
                context, staticContext, valueGetter,
                parameters.getSerializationParameters().getEncoding()) :
              new ValueAsStringDeserializer(
                context, staticContext, valueGetter,
                parameters.getSerializationParameters().getEncoding());

          case XML:
          {
            // if an encoding is specified, use it here
            String mimeType =
              MediaType.Base.APPLICATION_XML.toString(
                parameters.getSerializationParameters().getEncodingIfSet());

            // The key flag is passed on, and the deserializer decides per value whether to attach
            // key.toString().
            return new ValueAsDocumentDeserializer(
              context, staticContext, valueGetter, mimeType,
              ((KVStoreParameters)parameters).m_getKey);
          }

          case ORACLE_CSX:
          {
            // The CSX media type is built without an encoding, unlike the XML case.
            String mimeType = MediaType.Base.ORACLE_CSX.toString();
            return new ValueAsDocumentDeserializer(
              context, staticContext, valueGetter, mimeType,
              ((KVStoreParameters)parameters).m_getKey);
          }

          default:
            throw new IllegalStateException(
              String.valueOf(
                parameters.getSerializationParameters().getMethodEnum()));
        }

      // TABLE uses no value getter; its JSON text deserializer is created by reflection from the
      // two contexts only.
      case TABLE:
        if(((KVStoreParameters)parameters).isMethodJsonText())
        {
          return
            createTableJsonTextDeserializer(context, staticContext);
        }
        throw new IllegalStateException(
          ((KVStoreParameters)parameters).getMethod());

      default:
        throw new IllegalStateException(
          String.valueOf(((KVStoreParameters)parameters).getAPI()));
    }
  }

  @Override
  public boolean reportsProgress()
  {
    return true;
  }

  /** Returns a Tika deserializer. */
  private static Deserializer
  createTikaDeserializer(
    KVStoreParameters parameters,
    String            mediaType,
    Context           context,
    Context           staticContext
    )
    throws XQueryException
  {
    // access to the class-loader that loaded oxh's classes
    ClassLoader cls = KVStoreDeserializerFactory.class.getClassLoader();

    // ensure that tika libraries are in the class path
    OXHDataFormat.TIKA.checkClassPath(cls);

    // Reads the volatile field once into a local, so the common path after initialization does a
    // single volatile read.
    Constructor<? extends Deserializer> constr =
      TIKA_DESERIALIZER_CONSTR;

    if(constr == null)
    {
      synchronized(KVStoreDeserializerFactory.class)
      {
        // Re-read under the class lock, because another thread may have set the constructor
        // between the first check and acquiring the lock.
        constr = TIKA_DESERIALIZER_CONSTR;
        if(constr == null)
        {
          try
          {
            // The loaded class must be a Deserializer with a public constructor taking (Context,
            // Context, KVStoreParameters, String); otherwise OXH0010 is thrown.
            TIKA_DESERIALIZER_CONSTR = constr =
              Class.
              forName(TIKA_DESERIALIZER_CLASS_NAME).
              asSubclass(Deserializer.class).
              getConstructor(
                Context.class, Context.class,
                KVStoreParameters.class, String.class);
          }
          catch(final ClassNotFoundException e)
          {
            throw OXHException.OXH0010.create(e, new Object[0]);
          }
          catch(final NoSuchMethodException e)
          {
            throw OXHException.OXH0010.create(e, new Object[0]);
          }
        }
      }
    }

    // Every reflective instantiation failure, including an exception thrown by the constructor
    // itself, is rethrown as OXH0010.
    try
    {
      return
        constr.newInstance(
          context, staticContext, parameters, mediaType);
    }
    catch(final InstantiationException e)
    {
      throw OXHException.OXH0010.create(e, new Object[0]);
    }
    catch(final IllegalAccessException e)
    {
      throw OXHException.OXH0010.create(e, new Object[0]);
    }
    catch(final InvocationTargetException e)
    {
      throw OXHException.OXH0010.create(e, new Object[0]);
    }
  }

  /** Returns a deserializer for tables. */
  private static Deserializer
  createTableJsonTextDeserializer(Context context,
                                  Context staticContext)
    throws XQueryException
  {
    // Same double-checked lazy loading as createTikaDeserializer, but the constructor takes only
    // the two contexts.
    Constructor<? extends Deserializer> constr =
      TABLE_JSON_TEXT_DESERIALIZER_CONSTR;

    if(constr == null)
    {
      synchronized(KVStoreDeserializerFactory.class)
      {
        constr = TABLE_JSON_TEXT_DESERIALIZER_CONSTR;
        if(constr == null)
        {
          try
          {
            TABLE_JSON_TEXT_DESERIALIZER_CONSTR = constr =
              Class.
              forName(TABLE_JSON_TEXT_DESERIALIZER_CLASS_NAME).
              asSubclass(Deserializer.class).
              getConstructor(Context.class, Context.class);
          }
          catch(final ClassNotFoundException e)
          {
            throw OXHException.OXH0010.create(e, new Object[0]);
          }
          catch(final NoSuchMethodException e)
          {
            throw OXHException.OXH0010.create(e, new Object[0]);
          }
        }
      }
    }

    try
    {
      return constr.newInstance(context, staticContext);
    }
    catch(final InstantiationException e)
    {
      throw OXHException.OXH0010.create(e, new Object[0]);
    }
    catch(final IllegalAccessException e)
    {
      throw OXHException.OXH0010.create(e, new Object[0]);
    }
    catch(final InvocationTargetException e)
    {
      throw OXHException.OXH0010.create(e, new Object[0]);
    }
  }

  /**
   * Interface for retrieving data from KV API.
   */
  public interface KVStoreValueGetter
  {
    /**
     * Returns the whole value decoded with the given charset.
     */
    CharSequence
    getString(Object value, Charset encoding)
      throws IOException;

    /**
     * Returns the raw value content as a stream.
     */
    InputStream
    getInputStream(Object value);

    /**
     * Decodes the value into a generic Avro record using the given binding.
     */
    GenericRecord
    getAvroRecord(
      Object            value,
      GenericAvroBinding avroBinding);
  }

  /**
   * Implements KVStoreValueGetter interface for values retrieved
   * from Oracle NoSQL Database.
   * Used by the KV API.
   */
  public static final class KVStoreValueGetterImpl
    implements KVStoreValueGetter
  {
    /**
     * Stateless, so one shared instance serves every deserializer.
     */
    public static final KVStoreValueGetterImpl
      INSTANCE = new KVStoreValueGetterImpl();

    /**
     * Expects an oracle.kv.Value; any other object makes the cast throw ClassCastException.
     */
    public byte[] getByteArray(Object value)
    {
      return((Value)value).getValue();
    }

    @Override
    public String
    getString(Object value, Charset encoding)
    {
      // Decodes the full byte array in one step with the given charset.
      return new String(getByteArray(value), encoding);
    }

    @Override
    public InputStream
    getInputStream(Object value)
    {
      // Wraps the bytes already held by the Value in an in-memory stream.
      return new ByteArrayInputStream(getByteArray(value));
    }

    @Override
    public GenericRecord
    getAvroRecord(
      Object            value,
      GenericAvroBinding avroBinding)
    {
      // Delegates decoding to the binding supplied by AvroValueAsDocumentDeserializer.
      return avroBinding.toObject((Value)value);
    }
  }

  /**
   * Implements KVStoreValueGetter interface for LOBs input stream values
   * retrieved from Oracle NoSQL Database.
   */
  public static final class KVStoreLOBValueGetterImpl
    implements KVStoreValueGetter
  {
    /**
     * Stateless shared instance for LOB values, where each value is already an InputStream.
     */
    public static final KVStoreLOBValueGetterImpl
      INSTANCE = new KVStoreLOBValueGetterImpl();

    @Override
    public CharSequence
    getString(Object value, Charset encoding)
      throws IOException
    {

      // Reads the stream to its end through an 8192-char buffer into a builder that starts at 8192
      // chars and grows as needed, so the returned CharSequence holds the entire LOB in memory.
      Reader in = new InputStreamReader(getInputStream(value), encoding);
      StringBuilder sb = new StringBuilder(8192);
      IOTools.copy(in, sb, new char[8192]);
      return sb;
    }

    @Override
    public InputStream
    getInputStream(Object value)
    {
      // LOB values are streams already, so they are returned as they are; a second read sees only
      // what remains in the stream.
      return(InputStream)value;
    }

    @Override
    public GenericRecord
    getAvroRecord(Object value, GenericAvroBinding avroBinding)
    {
      // LOB does not support Avro.
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Deserializer that converts values retrieved from Oracle NoSQL
   * Database into strings. The key is not used.
   * This deserializer is used by the KV and LOB API.
   */
  public static final class ValueAsStringDeserializer
    extends GenericStringDeserializer
  {
    private final KVStoreValueGetter m_valueGetter;
    private final Charset m_encoding;

    public ValueAsStringDeserializer(
      Context                   context,
      Context                   staticContext,
      KVStoreValueGetter        valueGetter,
      Charset                   encoding)
    {
      super(context, staticContext);
      this.m_valueGetter = valueGetter;
      this.m_encoding    = encoding;
    }

    @Override
    public void bind(Object value, Object key)
      throws IOException, XQueryException
    {
      // The key argument is ignored, and only the decoded value is bound.
      bindString(m_valueGetter.getString(value, m_encoding));
    }
  }

  /**
   * Deserializer that converts the value part of KV pairs to text and
   * associates the value with a string key.
   * This deserializer is used by the KV and LOB API.
   */
  public static class ValueAsTextDeserializer
    extends GenericTextWithDocumentDeserializer
  {
    private final KVStoreValueGetter m_valueGetter;
    private final Charset m_encoding;

    public ValueAsTextDeserializer(
      Context                   context,
      Context                   staticContext,
      KVStoreValueGetter        valueGetter,
      Charset                   encoding)
    {
      super(context, staticContext);
      this.m_valueGetter = valueGetter;
      this.m_encoding    = encoding;
    }

    @Override
    public void bind(Object value, Object key)
      throws IOException, XQueryException
    {
      // Needs a non-null key, since toString is called on it unconditionally.
      String sKey = key.toString();
      bindText(m_valueGetter.getString(value, m_encoding), sKey);
    }
  }

  /**
   * Deserializer that converts values retrieved from Oracle NoSQL Database
   * into documents. Each value is optionally associated with a string key.
   * This deserializer is used by the KV and LOB API.
   */
  public static final class ValueAsDocumentDeserializer
    extends GenericDocumentDeserializer
  {
    private final KVStoreValueGetter m_valueGetter;
    private final boolean m_getKey;

    public ValueAsDocumentDeserializer(
      Context                   context,
      Context                   staticContext,
      KVStoreValueGetter        valueGetter,
      String                    mediaType,
      boolean                   getKey)
    {
      super(context, staticContext, mediaType);
      this.m_valueGetter = valueGetter;
      this.m_getKey      = getKey;
    }

    @Override
    public void bind(Object value, Object key)
      throws IOException, XQueryException
    {
      // The key is converted only when requested, so a null key is accepted when m_getKey is
      // false.
      String sKey = m_getKey ? key.toString() : null;
      boolean isClosed = false;

      // The value stream goes to bindDocument, to be parsed with the media type given at
      // construction; isClosed is always false here.
      bindDocument(m_valueGetter.getInputStream(value), sKey, isClosed);
    }
  }

  /**
   * Deserializer that converts Avro values retrieved from Oracle NoSQL
   * Database into documents. Each value is associated with a string key.
   * This deserializer is used by the KV API.
   */
  public static final class AvroValueAsDocumentDeserializer
    extends AbstractDeserializer
  {
    /**
     * One binding is used for every value: it is tied either to one named schema or to all current
     * schemas in the catalog.
     */
    private final KVStoreValueGetter m_valueGetter;
    private final GenericAvroBinding m_avroBinding;

    public AvroValueAsDocumentDeserializer(
      Context             context,
      Context             staticContext,
      KVStoreValueGetter  valueGetter,
      KVStoreParameters  parameters)
      throws XQueryException
    {
      super(context, staticContext);
      this.m_valueGetter = valueGetter;

      // The catalog comes from the KV store context attached to this query's OXH context.
      AvroCatalog catalog =
        KVStoreContext.get(OXHContext.get(m_context)).getAvroCatalog();
      String schemaName = parameters.m_avroSchemaName;
      Map<String, Schema> schemaMap = catalog.getCurrentSchemas();
      Schema schema = null;
      // A named schema must exist among the catalog's current schemas; otherwise construction
      // fails with message 27 and the schema name.
      if (schemaName != null)
      {
        schema = schemaMap.get(schemaName);
        if (schema == null)
        {
          // the requested schema is not in the catalog
          throw new IllegalStateException(OXHMessages.get(
            27, schemaName) );
        }
      }

      // Store faults while creating the binding are reported as KVST0019 with the fault text.
      if (schemaName != null)
      {
        try
        {
          m_avroBinding = catalog.getGenericBinding(schema);
        }
        catch (FaultException fe)
        {
          throw OXHException.KVST0019.create(fe, new Object[]{fe.toString()});
        }
      }
      // use all current schemas
      else
      {
        try
        {
          m_avroBinding = catalog.getGenericMultiBinding(schemaMap);
        }
        catch (FaultException fe)
        {
          throw OXHException.KVST0019.create(fe, new Object[]{fe.toString()});
        }
      }
    }

    @Override
    public void bind(Object value, Object key)
      throws IOException, XQueryException
    {
      // The schema is taken from each decoded record, so with the multi-schema binding each value
      // is converted with its own schema before the record, the schema and the key string become
      // tokens.
      GenericRecord avroRecord = m_valueGetter.getAvroRecord(value, m_avroBinding);
      Schema schema = avroRecord.getSchema();
      String sKey = key.toString();
      bind(AvroToTokens.convert(avroRecord, schema, sKey));
    }
  }
}
