/*
 * Resolves a requested compression codec name, given directly or as the first value of a compress
 * annotation, against the codec classes listed in the Hadoop configuration, and applies the chosen
 * codec to a job's file output. Construction throws OXH0022 when no configured codec matches, so
 * every instance holds a non-null codec class. Equality and hashing use only the codec class, so
 * two differently spelled requests that resolve to the same class are equal.
 */
package oracle.hadoop.xquery.adapter;

import java.util.List;

import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.runtime.util.TokenBuffer;
import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.StringToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xqjimpl.OXQCAnnotations;

import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * OXHCompressionParameters encapsulates output compression parameters.
 */
public class OXHCompressionParameters
{
  public static final String ANN_COMPRESS_NAME = "compress";

  /**
   * Suffix removed in findCodec's third pass, so that "gzip" matches a class named GzipCodec.
   */
  private static final String CODEC_SUFFIX = "Codec";

  public static final String KEY_CODEC_NAME = "compress-codec";

  private Class<? extends CompressionCodec> m_codecClass;
  private String m_codecName;

  /**
   * The annotation is read before any codec lookup, so an empty annotation or a non-string first
   * value throws before the configuration is consulted.
   */
  public OXHCompressionParameters(OXHConfiguration configuration,
                                  OXQCAnnotations.Annotation compressAnnotation)
    throws XQueryException
  {
    this(configuration, getCodecName(compressAnnotation));
  }

  public OXHCompressionParameters(OXHConfiguration configuration,
                                  String requestedCodec)
    throws XQueryException
  {
    // requestedCodec must name a configured codec.

    List<Class<? extends CompressionCodec>> codecClasses =
      CompressionCodecFactory.getCodecClasses(configuration.getHadoopConfiguration());

    Class<? extends CompressionCodec> codecClass =
      findCodec(codecClasses, requestedCodec);

    if (codecClass == null)
      throw OXHException.OXH0022.create(requestedCodec);

    m_codecClass = codecClass;
    // The name is kept as requested rather than as the resolved class name, so getCodecName
    // returns what the caller wrote.
    m_codecName = requestedCodec;
  }

  private static String getCodecName(OXQCAnnotations.Annotation compressAnnotation)
    throws XQueryException
  {
    TokenBuffer buffer = compressAnnotation.getBuffer();

    // An annotation with no values raises OXH0020 with its location and name.
    if (buffer.size() == 0)
    {
      throw OXHException.OXH0020.create(compressAnnotation.getLocation(),
                                        compressAnnotation.getName().toString());
    }

    // Only the first value is read; any further values are ignored.
    Token token = buffer.get(0);

    if (token.getKind() == Token.Kind.STRING)
    {
      return ((StringToken)token).getStringValue();
    }
    else
    {
      // A non-string first value is serialized into the OXH0021 message; the cast treats it as an
      // atomic token.
      String serialized = ((AtomicToken)token).serialize();
      throw OXHException.OXH0021.create(compressAnnotation.getLocation(),
                                        serialized);
    }
  }

  public String getCodecName()
  {
    return m_codecName;
  }

  public void configure(Job job)
  {
    // Turns on output compression and sets the resolved codec class as the compressor for the
    // job's file output.
    FileOutputFormat.setCompressOutput(job, true);
    FileOutputFormat.setOutputCompressorClass(job, m_codecClass);
  }

  //--------------------------------------------------------------------------
  // Object methods
  //--------------------------------------------------------------------------

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;

    // Requires the exact same runtime class, so a subclass instance never equals a base instance;
    // subclasses extend the comparison through equalsInternal.
    if ((obj == null) || (this.getClass() != obj.getClass()))
      return false;

    OXHCompressionParameters other = (OXHCompressionParameters)obj;

    return equalsInternal(other);
  }

  protected boolean equalsInternal(OXHCompressionParameters other)
  {
    if (!m_codecClass.equals(other.m_codecClass))
      return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    // Hashes the same single field that equalsInternal compares, keeping hashCode consistent with
    // equals.
    return m_codecClass.hashCode();
  }

  /**
   * Three passes from strictest to loosest, each returning the first match in list order: exact
   * fully qualified name, exact simple name, then case-insensitive simple name without the Codec
   * suffix. With org.apache.hadoop.io.compress.GzipCodec configured, "GzipCodec" matches in the
   * second pass and "gzip" only in the third; null means nothing matched.
   */
  private static Class<? extends CompressionCodec> findCodec(List<Class<? extends CompressionCodec>> codecClasses,
                                                             String requestedCodec)
  {
    // Look for the codec with the exact FQCN.

    for (Class<? extends CompressionCodec> codecClass : codecClasses)
    {
      if (codecClass.getName().equals(requestedCodec))
        return codecClass;
    }

    // Look for the codec with the requested simple name.

    for (Class<? extends CompressionCodec> codecClass : codecClasses)
    {
      String className = codecClass.getName();
      int iDot = className.lastIndexOf('.');

      // iDot > 0 skips class names without a package prefix.
      if ((iDot > 0) && className.substring(iDot + 1).equals(requestedCodec))
        return codecClass;
    }

    // Look for the codec whose simple name is the requested codec
    // followed by Codec.

    for (Class<? extends CompressionCodec> codecClass : codecClasses)
    {
      String className = codecClass.getName();
      int iDot = className.lastIndexOf('.');

      // The substring runs from after the last dot to before the suffix, so
      // "org.apache.hadoop.io.compress.GzipCodec" yields "Gzip" for the comparison.
      if ((iDot > 0) && className.endsWith(CODEC_SUFFIX) &&
          className.substring(iDot + 1, className.length() - CODEC_SUFFIX.length()).
                    equalsIgnoreCase(requestedCodec))
      {
        return codecClass;
      }
    }

    return null;
  }
}
