/*
 * Provides an XQuery collection function over Hadoop SequenceFiles. The collection configures
 * SequenceFileInputFormat for the given paths. The nested factory maps the serialization method,
 * or the Tika method, to an operator signature and to a deserializer. The Tika deserializer is
 * loaded by reflection only when that method is used. Each other deserializer owns a SeqBinder,
 * which fixes the value class (Text or BytesWritable) from the first record and routes every later
 * record to the matching bindText or bindBytesWritable callback.
 */
package oracle.hadoop.xquery.adapter.seqfile;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.List;

import oracle.hadoop.xquery.adapter.OXHCollection;
import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHFileCollection;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.runtime.MRJobConfigurator;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.util.MediaType;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;

/**
 * File collection for reading SequenceFiles
 */
public final class SeqFileCollection extends OXHFileCollection {

  public SeqFileCollection(Context context
  ,
  Context staticContext, TokenIterator[] args) {
    super(context, 
    staticContext, args);
  } 

  /**
   * opens SequenceFile with the correct input format class
   */
  @Override
  protected MRJobConfigurator.MRInputSource createInputConfiguration(Path[] files) 
  throws XQueryException
  {
    // The string at argument index 1 becomes the logical name of the input source that is built
    // from the given paths.
    String logicalName = fetchString(1);
    return new OXHFileCollection.FileInputSource(
      SequenceFileInputFormat.class
    ,
    files, logicalName);
  }

  /**
   * map reduce adapter factory for SequenceFileDeserializer
   */
  public final static class SeqFileDeserializerFactory 
  extends SeqFileSerDeFactory 
  implements OXHDataFormat.DeserializerFactory
  {
    @Override
    public List<Signature> getOperatorSignature(OXHParameters params
    , Operator operator) 
    {
      // The cast assumes this factory is only handed SeqFileParameters.
      SeqFileParameters seqParams = (SeqFileParameters)params;
 
      if (seqParams.isMethodTika()) {

          // Arity separates the Tika call forms: 1 means no format argument and 2 means a format
          // argument. Any other arity yields null.
          switch (operator.getArity()) {
            // tika method without fmt
          case 1: { return SIGNATURE_STRING_STAR_DOCUMENT_UNTYPED_ELEMENTS_STAR; }
            // with fmt param
          case 2: { return SIGNATURE_STRING_STAR_STRING_QUES_DOCUMENT_UNTYPED_ELEMENTS_STAR; }
          default: return null;
          }
      }
      else {

        switch (params.getSerializationParameters().getMethodEnum()) 
          {
          case TEXT: 
            {
              // With keys requested, items are text values whose document URI is the record key
              // (see SeqTextAsTextDeserializer). Otherwise they are plain strings.
              if (seqParams.m_getKey) {
                return SIGNATURE_STRING_STAR_TEXT_STAR;
              }
              else {
                return SIGNATURE_STRING_STAR_STRING_STAR;
              }
            }
  
          case XML:
          case ORACLE_CSX:
          {
            // XML and CSX share a signature; createDeserializer distinguishes them only by media
            // type.
            return SIGNATURE_STRING_STAR_DOCUMENT_UNTYPED_ELEMENT_STAR;
          }
  
          default:
            // Only TEXT, XML and ORACLE_CSX are handled outside the Tika path.
            throw new IllegalStateException();
          }
      }
    }

    @Override
    public OXHDataFormat.Deserializer createDeserializer(OXHParameters params
    , Object row
    , Context context, Context staticContext) 
    throws XQueryException
    {
      SeqFileParameters seqParams = (SeqFileParameters)params;
 
      if (seqParams.isMethodTika()) {
          // The row object is passed to the Tika constructor as a String.
          return createTikaDeserializer(seqParams, (String)row, context, staticContext);
      }
      else {
        
          switch (params.getSerializationParameters().getMethodEnum()) 
          {
          case TEXT: 
          {
            // The TEXT charset is only used to decode BytesWritable values, since Text values are
            // turned into strings by Text.toString.
            Charset charset = params.getSerializationParameters().getEncoding();
            return seqParams.m_getKey
                ? new SeqTextAsTextDeserializer(
                    context, 
                    staticContext, charset)
                                                :
                    new SeqTextAsStringDeserializer(
                      context, 
                      staticContext, charset);
          }
  
          case XML:
          {
            // XML uses the encoding only if one was set, and builds the media type string from it.
            Charset charset = params.getSerializationParameters().getEncodingIfSet();
            String mediaType = MediaType.Base.APPLICATION_XML.toString(charset);
            return new SeqDocumentDeserializer(context, staticContext
            , seqParams, mediaType);
          }
  
          case ORACLE_CSX:
          {
            // The CSX media type is built without a charset.
            String mediaType = MediaType.Base.ORACLE_CSX.toString();
            return new SeqDocumentDeserializer(context, staticContext
            , seqParams, mediaType);
          }
          default:
            throw new IllegalStateException(
              String.valueOf(params.getSerializationParameters().getMethodEnum()));
          }
      }
    }

    @Override
    public boolean reportsProgress() 
    {
      return true;
    }

    /**
     * returns the operator implementation class
     */
    @Override
    public Class<? extends TokenIterator> getOperatorImplClass(OXHParameters params) 
    {
      return SeqFileCollection.class;
    }
    
    public static String getDocumentURI(Object key) 
    {
      // The key's string form is the document URI. Example: a Text key "a.xml" gives the URI
      // "a.xml".
      return key.toString();
    }

    //------------- tika support ---------------------------------//
    /**
     * Name of the Tika based SequenceFile deserializer class
     */
    private final static String TIKA_DESERIALIZER_CLASS = 
      OXHDataFormat.TIKA.getClassName("SeqFileTikaDeserializer");
    
    /**
     * Rather than statically referencing the Tika deserializer class, we lazy load
     * the class. The class is looked up only when the tika method is used.
     */
    private volatile static Constructor<? extends OXHDataFormat.Deserializer> TIKA_DESERIALIZER_CONSTR;

    /**
     * Creates the Tika based deserializer with 
     * reflection
     */
    private static OXHDataFormat.Deserializer createTikaDeserializer(
      SeqFileParameters params
    , String row
    , Context context, Context staticContext
    )
    throws XQueryException
    {
      // The Tika classpath check runs on every call, before the cached constructor is consulted.
      ClassLoader loader = SeqFileDeserializerFactory.class.getClassLoader();
      OXHDataFormat.TIKA.checkClassPath(loader);

      // This is double-checked locking. The field is read once without the lock, and only a null
      // result takes the lock. It is read again under the lock so that only one thread performs
      // the lookup and assigns it.
      Constructor<? extends OXHDataFormat.Deserializer> constr = TIKA_DESERIALIZER_CONSTR;
      if (constr == null) {
        synchronized(SeqFileDeserializerFactory.class) {
          constr = TIKA_DESERIALIZER_CONSTR;
          if (constr == null) {
            try {
              // The class must subclass Deserializer and declare a public (Context, Context,
              // SeqFileParameters, String) constructor. A failure to find either is reported as
              // OXH0010.
              Class<?> c = Class.forName(TIKA_DESERIALIZER_CLASS);
              TIKA_DESERIALIZER_CONSTR = 
                constr = c.asSubclass(OXHDataFormat.Deserializer.class)
                  .getConstructor( Context.class, Context.class
                                 , SeqFileParameters.class, String.class);
            }
            catch (ClassNotFoundException e) {
              throw OXHException.OXH0010.create(e);
            }
            catch (NoSuchMethodException e) {
              throw OXHException.OXH0010.create(e);
            }
          }
        }
      }

      try {
        // Arguments follow the order of the parameter types requested in getConstructor.
        return constr.newInstance(context, staticContext, params, row);
      }
      catch (InstantiationException e) {
          throw OXHException.OXH0010.create(e);
      }
      catch (IllegalAccessException e) {
          throw OXHException.OXH0010.create(e);
      }
      catch (InvocationTargetException e) {
          // InvocationTargetException wraps an exception thrown by the Tika constructor itself;
          // like the other reflective failures, it becomes OXH0010.
          throw OXHException.OXH0010.create(e);
      }
    }

    /**
     * Holds per-deserializer state: the first bound value decides whether Text or BytesWritable is
     * expected, and that choice is kept for the life of the instance.
     */
    public static final class SeqBinder<Key>
    {
      private final static int DT_INIT = 0;
      private final static int DT_TEXT = 1;
      private final static int DT_BYTES_WRITABLE = 2;

      private int m_dataType = DT_INIT;

      public void bind(SeqBindable<Key> sb, Object value, Key key) throws XQueryException
      , IOException
      {

        // Later values are cast to the remembered class without a check, so a value of another
        // class throws ClassCastException.
        switch (m_dataType) {
          case DT_INIT:
            {
              if (value instanceof Text) {
                m_dataType = DT_TEXT;
                sb.bindText((Text) value, key);
              }
              else if (value instanceof BytesWritable) {
                m_dataType = DT_BYTES_WRITABLE;
                sb.bindBytesWritable((BytesWritable) value, key);
              }
              else {
                // A first value that is neither Text nor BytesWritable fails with SEQ0002, naming
                // its class.
                throw OXHException.SEQ0002.create(value.getClass().getName());
              }
            }
            break;
          case DT_TEXT:
            sb.bindText((Text)value, key);
            break;
          case DT_BYTES_WRITABLE:
            sb.bindBytesWritable((BytesWritable)value, key);
            break;
          default:
            throw new IllegalStateException(String.valueOf(m_dataType));
          }
      }
    }

    /**
     * Callbacks that SeqBinder invokes once it knows the value class. Key is the type of the
     * document URI passed along.
     */
    public interface SeqBindable<Key> {
      public void bindText(Text value, Key key) throws XQueryException, IOException;
      public void bindBytesWritable(BytesWritable value, Key key) throws XQueryException, IOException;

    }

    private static final class SeqDocumentDeserializer extends
      OXHCollection.GenericDocumentDeserializer
    implements SeqBindable<String>
    {
      private final SeqBinder<String> m_binder;
      private final boolean m_getKey;

      public SeqDocumentDeserializer(Context context,
      Context staticContext, SeqFileParameters params, String mediaType)
      {
        super(context, staticContext, mediaType);
        m_getKey = params.m_getKey;
        m_binder = new SeqBinder<String>();
      }

      @Override
      public void bind(Object value, Object key) 
      throws IOException
        , XQueryException
      {
        // The key is only turned into a URI when keys are requested; otherwise the document gets a
        // null URI.
        String documentURI = m_getKey ? SeqFileDeserializerFactory.getDocumentURI(key) : null;  
        m_binder.bind(this, value, documentURI);
      }
      
      public void bindText(Text value, String documentURI) throws XQueryException
      {
        // Text content is read as a UTF-8 stream, while BytesWritable content is handed over as
        // raw bytes below.
        bindDocument(getUTF8Stream(value), documentURI, false);
      }

      public void bindBytesWritable(BytesWritable value, String documentURI) 
      throws XQueryException
      {
        bindDocument(getInputSteam(value), documentURI, false);
      }
    }
    private static final class SeqTextAsTextDeserializer 
    extends OXHCollection.GenericTextWithDocumentDeserializer
    implements SeqBindable<String>
    {
      private final SeqBinder<String> m_binder = new SeqBinder<String>();
      private final Charset m_charset;

      public SeqTextAsTextDeserializer(Context context
      , Context staticContext, Charset charset)
      {
        super(context, staticContext);
        m_charset = charset;
      }

      @Override
      public void bind(Object value, Object key) 
      throws IOException
        , XQueryException
       {
         // The key is always converted, because this deserializer is only created when keys are
         // requested.
         m_binder.bind(this, value, SeqFileDeserializerFactory.getDocumentURI(key));
      }

      public void bindText(Text value, String documentURI) 
      throws XQueryException, IOException
      {
         bindText(value.toString(), documentURI);
      }

      public void bindBytesWritable(BytesWritable value, String documentURI)
      throws XQueryException, IOException
      {
         // Only the first getLength bytes are decoded, because a BytesWritable's backing array can
         // be larger than its data. For example, length 5 with capacity 8 decodes 5 bytes with the
         // configured charset.
         bindText(new String(value.getBytes(), 0, value.getLength(), m_charset),
         documentURI);
      }
    }

    private static final class SeqTextAsStringDeserializer 
    extends OXHCollection.GenericStringDeserializer
    implements SeqBindable<NullWritable>
    {
      SeqBinder<NullWritable> m_binder = new SeqBinder<NullWritable>();
      Charset m_charset;

      public SeqTextAsStringDeserializer(Context context, Context staticContext
      , Charset charset) 
      {
        super(context, staticContext);
        m_charset = charset;
      }

      public void bind(Object value, Object key) 
      throws IOException
        , XQueryException
      {
        // Keys are not used on this path, so null is passed as the NullWritable-typed key.
        m_binder.bind(this, value, null);
      }
      
      public void bindText(Text value, NullWritable documentURI) throws XQueryException
      {
        bindString(value.toString());
      }
      
      public void bindBytesWritable(BytesWritable value, NullWritable documentURI) throws XQueryException
      {
        // As in the text-as-text case, only the valid length of the byte array is decoded, using
        // the configured charset.
        bindString(new String(value.getBytes(), 0, value.getLength(), m_charset));
      }

    }
  }
}
