/*
 * Turns sequence-file annotations into adapter settings on the master side, writes them to
 * Properties, and rebuilds the same settings on worker nodes from those Properties. loadMaster
 * reads the serialization method, an optional compression annotation and the key flag. saveMaster
 * then writes codec, compression type, alternate method and key flag under namespace-derived keys,
 * and loadWorker reads those keys back, so saveMaster depends on state set by loadMaster. The
 * nested compression class adds an optional SequenceFile compression type to the generic codec
 * settings and applies both to a Hadoop job.
 */
package oracle.hadoop.xquery.adapter.seqfile;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import oracle.hadoop.xquery.adapter.OXHCompressionParameters;
import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHFileParameters;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.operators.OXHOperatorKind;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.runtime.util.TokenBuffer;
import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.StringToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.util.Namespace;
import oracle.xml.xquery.util.Pair;
import oracle.xml.xquery.xqjimpl.OXQCAnnotations;
import oracle.xml.xquery.xqjimpl.OXQCSerializationParameters;

import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;

/**
 * Holds parameters for the sequence-file adapter.
 * Parameters are kept as annotations in the prolog.
 */
public final class SeqFileParameters extends OXHFileParameters {

  /**
   * The first namespace of the sequence-file format; every annotation name and property key below
   * is built from it.
   */
  public final static Namespace NS_SEQ = OXHDataFormat.SEQUENCE_FILE.getNamespaces()[0];
  private final static QName ANN_FILE = NS_SEQ.createJavaQName("file");
  private final static QName ANN_SPLIT_MIN = NS_SEQ.createJavaQName("split-min");
  private final static QName ANN_SPLIT_MAX = NS_SEQ.createJavaQName("split-max");
  private final static QName ANN_COMPRESS = NS_SEQ.createJavaQName("compress");
  private final static QName ANN_KEY = NS_SEQ.createJavaQName("key");

  /**
   * isRecognizedAnnotation returns true only for names in this list, so adding an annotation means
   * adding its QName here.
   */
  private final static List<QName> ANN_RECOGNIZED = Arrays.asList(
      ANN_FILE, ANN_SPLIT_MIN, ANN_SPLIT_MAX, ANN_COMPRESS, ANN_KEY);

  /**
   * Worker property keys for the codec and compression type; their local names differ from "key",
   * so they cannot clash with the ANN_KEY property written by saveMaster.
   */
  private final static String KEY_CODEC = NS_SEQ.createJavaQName("compress-codec").
      toString();
  private final static String KEY_COMPRESS_TYPE = NS_SEQ.createJavaQName("compress-type").
      toString();
  /**
   * Used when the method annotation has no value; a value found in METHOD_EXT (tika) is kept as an
   * alternate method instead of being set on the serialization parameters.
   */
  private static final OXQCSerializationParameters.SerializationMethod DEFAULT_METHOD =
      OXQCSerializationParameters.SerializationMethod.TEXT;
  /* Alternate methods: tika  */
  private static final List<String> METHOD_EXT = Arrays.asList(OXHDataFormat.TIKA.getName());

  /**
   * Stays null when no compress annotation or codec property is present, so callers must check
   * before use.
   */
  private SeqFileCompressionParameters m_compressionParameters;
  /**
   * Non-null only for an alternate method such as tika; getMethod then returns it instead of the
   * base method.
   */
  String m_methodExt;
  /**
   * Whether keys are read together with values.
   */
  boolean m_getKey;

  SeqFileParameters() {
    // Tells the base class which annotations carry the split limits and the file.
    super(ANN_SPLIT_MIN, ANN_SPLIT_MAX, ANN_FILE);
  }

  @Override
  protected boolean isRecognizedAnnotation(QName name) {
    return ANN_RECOGNIZED.contains(name);
  }

  @Override
  public void loadMaster(QName annotationName, OXQCAnnotations annotations,
                         Operator operator, OXHOperatorKind opKind, OXHConfiguration configuration)
          throws XQueryException {
    super.loadMaster(annotationName, annotations, operator, opKind, configuration);
    // Starts true: XML and ORACLE_CSX keep it, an alternate method keeps it, and a missing or TEXT
    // method clears it.
    boolean getKey = true;

    // Reset so that a second load does not keep an alternate method from an earlier one.
    m_methodExt = null;
    String method = annotations.getString(annotationName, false);
    if (method == null) {
      m_serParams.setMethod(DEFAULT_METHOD);
      // The default method is text, which reads values only, as an explicit text method does.
      getKey = false;
    } else if (METHOD_EXT.contains(method)) {
      m_methodExt = method;
    } else {
      // Any method other than TEXT, XML or ORACLE_CSX is rejected with OXH0005, located at the
      // annotation.
      setMethod(method, operator);

      switch (m_serParams.getMethodEnum()) {
        case TEXT:
          getKey = false;
          break;
        case XML:
        case ORACLE_CSX:
          break;
        default:
          throw OXHException.OXH0005.create(annotations.getSourceLoc(annotationName), method);
      }
    }

    // Compression is optional; without this annotation no compression parameters exist.
    OXQCAnnotations.Annotation compress = annotations.getOne(ANN_COMPRESS);
    if (compress != null) {
      m_compressionParameters = new SeqFileCompressionParameters(configuration, compress);
    }
    // An explicit key annotation overrides the method-derived default; for example a TEXT method
    // with the key annotation true gives m_getKey true.
    m_getKey = getBoolean(annotations, ANN_KEY, getKey);
  }

  @Override
  public void saveMaster(Properties toProperties) {
    // Base settings are written first; only sequence-file additions follow.
    super.saveMaster(toProperties);
    if (m_compressionParameters != null) {
      String codecName = m_compressionParameters.getCodecName();
      // The codec property marks that compression was set, and loadWorker checks for it before
      // reading the type.
      toProperties.setProperty(KEY_CODEC, codecName);

      SequenceFile.CompressionType compressionType = m_compressionParameters.
          getCompressionType();
      // The type is written only when given, so the worker rebuilds it as null and leaves the
      // job's type unchanged.
      if (compressionType != null) {
        toProperties.setProperty(KEY_COMPRESS_TYPE, compressionType.toString());
      }
    }
    if (m_methodExt != null) {
      toProperties.setProperty(KEY_METHOD_EXT, m_methodExt);
    }
    // Always written as "true" or "false"; Boolean.valueOf in loadWorker yields false if the
    // property is absent.
    toProperties.setProperty(ANN_KEY.toString(), Boolean.toString(m_getKey));
  }

  @Override
  public void loadWorker(Properties fromProperties, OXHConfiguration configuration)
          throws XQueryException {
    super.loadWorker(fromProperties, configuration);

    // Mirrors saveMaster: with no codec property, m_compressionParameters keeps its prior value.
    String codecName = fromProperties.getProperty(KEY_CODEC);
    if (codecName != null) {
      String compressTypeName = fromProperties.getProperty(KEY_COMPRESS_TYPE);
      m_compressionParameters = new SeqFileCompressionParameters(codecName, compressTypeName,
                                                                 configuration);
    }

    m_methodExt = fromProperties.getProperty(KEY_METHOD_EXT);
    m_getKey = Boolean.valueOf(fromProperties.getProperty(ANN_KEY.toString()));
  }

  @Override
  public String getMethod() {
    return (m_methodExt != null) ? m_methodExt : super.getMethod();
  }

  public boolean isMethodTika() {
    // Comparing from the constant side returns false when m_methodExt is null.
    return OXHDataFormat.TIKA.getName().equals(m_methodExt);
  }

  public SeqFileCompressionParameters getCompressionParameters() {
    return m_compressionParameters;
  }

  public boolean isGetKey() {
    return m_getKey;
  }

  public static class SeqFileCompressionParameters extends OXHCompressionParameters {

    /**
     * Null means no type was given; configure then leaves the job's compression type alone.
     */
    private final SequenceFile.CompressionType m_compressionType;

    public SeqFileCompressionParameters(OXHConfiguration configuration,
                                        OXQCAnnotations.Annotation codecAnn)
            throws XQueryException {

      super(configuration, codecAnn);

      String typeName = null;
      // Only the second token is read here; with a single token the type stays null.
      TokenBuffer buf = codecAnn.getBuffer();
      if (buf.size() > 1) {
        Token token = buf.get(1);

        // the compression type must be given as a string token
        if (token.getKind() != Token.Kind.STRING) {
          // A non-string token is serialized only to name it in the SEQ0001 error.
          String tokenSt = ((AtomicToken) token).serialize();
          throw OXHException.SEQ0001.create(codecAnn.getLocation(), tokenSt);
        } else {
          StringToken stringToken = (StringToken) token;
          typeName = stringToken.getStringValue();
        }
      }

      m_compressionType = findCompressionTypeByName(typeName, codecAnn.getLocation());
    }

    public SeqFileCompressionParameters(String codecName, String compressTypeName,
                                        OXHConfiguration configuration)
            throws XQueryException {
      super(configuration, codecName);
      // Worker path: there is no source location, so a bad type name raises SEQ0001 with a null
      // location.
      m_compressionType = findCompressionTypeByName(compressTypeName, null);
    }

    private static SequenceFile.CompressionType findCompressionTypeByName(String name,
                                                                          XQuerySourceLocation loc)
            throws XQueryException {

      SequenceFile.CompressionType result;
      if (name == null) {
        result = null;
      } else {
        try {
          // Matching ignores case because of toUpperCase, so "block" gives BLOCK; an unknown name
          // makes valueOf throw and becomes SEQ0001.
          result = SequenceFile.CompressionType.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException ex) {
          throw OXHException.SEQ0001.create(loc, name);
        }
      }
      return result;
    }

    public SequenceFile.CompressionType getCompressionType() {
      return m_compressionType;
    }

    @Override
    public void configure(Job job) {
      super.configure(job);
      // Only an explicitly given type overrides the job's output compression type.
      if (m_compressionType != null) {
        SequenceFileOutputFormat.setOutputCompressionType(job, m_compressionType);
      }
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      // An exact class match is required, so subclasses never compare equal to this class.
      if ((o == null) || (getClass() != o.getClass())) {
        return false;
      }
      return equalsInternal((SeqFileCompressionParameters) o);
    }

    @Override
    protected boolean equalsInternal(OXHCompressionParameters other) {
      // nullEquals treats two null types as equal, matching the null handling in hashCode.
      return super.equalsInternal(other) &&
             Pair.nullEquals(m_compressionType, ((SeqFileCompressionParameters) other).
                             m_compressionType);
    }

    @Override
    public int hashCode() {
      int result = super.hashCode();
      // Combines the base hash with the type's hash using multiplier 31; a null type contributes
      // 0.
      result = (31 * result) + ((m_compressionType != null) ? m_compressionType.hashCode() : 0);
      return result;
    }
  }
}
