/*
 * Writes XQuery results to Hadoop sequence files. The operator arity selects value-only records
 * (1) or key-plus-value records (2), and the serialization method (TEXT, XML or ORACLE_CSX)
 * selects how values are encoded. The factory uses these two inputs to choose the operator
 * signatures, the serializer, and the job's output key and value classes, so these three choices
 * must stay consistent. configureOutputJob sets up SequenceFileOutputFormat, applies compression
 * from SeqFileParameters when present, and sets the output name from the URI.
 */
package oracle.hadoop.xquery.adapter.seqfile;

import java.io.IOException;
import java.util.List;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.adapter.OXHPut;
import oracle.hadoop.xquery.runtime.MRJobConfigurator;
import oracle.hadoop.xquery.runtime.MRWorkerContext;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.util.Pair;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;
import oracle.xml.xquery.xqjimpl.OXQCSerializationParameters;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;

/**
 * Sequence file Put (write) operator.
 */
public final class SeqFilePut extends OXHPut {

  public SeqFilePut(Context context, Context staticContext, TokenIterator[] children) {
    super(context, staticContext, children);
  }

  @Override
  protected String fetchURI() throws XQueryException {
    String result = null;
    // Arity decides whether the base class fetches anything: 1 yields null, 2 defers to the base,
    // and any other count throws.
    switch (m_operator.getArity()) {
      case 1:
        // value only - no uri.
        break;
      case 2:
        // first argument is the uri.
        result = super.fetchURI();
        break;
      default:
        throw new IllegalStateException(String.valueOf(m_operator.getArity()));
    }
    return result;
  }

  //***************************************
  //***** inner class SeqFileSerializerFactory
  //***************************************

  public final static class SeqFileSerializerFactory extends SeqFileSerDeFactory
          implements OXHDataFormat.SerializerFactory {

    @Override
    public List<Signature> getOperatorSignature(OXHParameters params, Operator operator) {
      // Signatures depend on the method and the arity; any combination outside the listed ones
      // throws.
      int opArity = params.getOperatorArity();

      List<Signature> signatures = null;

      OXQCSerializationParameters serParams = params.getSerializationParameters();
      // TEXT takes string values and XML or ORACLE_CSX take nodes; at arity 2 a string argument
      // comes first.
      switch (serParams.getMethodEnum()) {
        case TEXT:
          switch (opArity) {
            case 1:
              signatures = SIGNATURE_STRING;
              break;
            case 2:
              signatures = SIGNATURE_STRING_STRING;
              break;
            default:
              throw new IllegalArgumentException(String.valueOf(opArity));
          }
          break;
        case XML:
        case ORACLE_CSX:
          switch (opArity) {
            case 1:
              signatures = SIGNATURE_NODE;
              break;
            case 2:
              signatures = SIGNATURE_STRING_NODE;
              break;
            default:
              throw new IllegalArgumentException(String.valueOf(opArity));
          }
          break;
        default:
          throw new IllegalStateException();
      }

      return signatures;
    }

    @Override
    public OXHDataFormat.Serializer createSerializer(OXHParameters params,
                                                     TokenIterator content,
                                                     RecordWriter recordWriter,
                                                     MRWorkerContext seqContext, Context context) {
      OXHDataFormat.Serializer result;

      OXQCSerializationParameters.SerializationMethod meth =
          params.getSerializationParameters().getMethodEnum();
      // Each method has one serializer class; all three get the same parameters, so arity is read
      // again inside them.
      switch (meth) {
        case TEXT:
          result = new SeqFileTextSerializer(params, content, recordWriter);
          break;
        case XML:
          result = new SeqFileXMLSerializer(params, content, recordWriter);
          break;
        case ORACLE_CSX:
          result = new SeqFileBinXMLSerializer(params, content, recordWriter);
          break;
        default:
          throw new IllegalStateException();
      }
      return result;
    }

    @Override
    public Class<? extends TokenIterator> getOperatorImplClass(OXHParameters parameters) {
      return SeqFilePut.class;
    }

    @Override
    public boolean usesRecordWriter(OXHParameters parameters) {
      // Output goes through a Hadoop RecordWriter, which createSerializer receives.
      return true;
    }

    @Override
    public OXHDataFormat.CommitKind getCommitKind(OXHParameters params) {
      // No commit step is reported for this output.
      return OXHDataFormat.CommitKind.NONE;
    }

    @Override
    public void configureOutputJob(OXHParameters params, String uri, Job job) {
      job.setOutputFormatClass(SequenceFileOutputFormat.class);
      // The key and value classes must match what the chosen serializer emits, or the writer will
      // receive mismatched types.
      Pair<Class<?>, Class<?>> outType = getOutputType(params);
      job.setOutputKeyClass(outType.first());
      job.setOutputValueClass(outType.second());

      // compression
      SeqFileParameters.SeqFileCompressionParameters compressParams;
      // The cast relies on the parameters coming from SeqFileSerDeFactory.createParameters, which
      // always builds SeqFileParameters.
      compressParams = ((SeqFileParameters) params).getCompressionParameters();
      if (compressParams != null) {
        // Skipped when no compress annotation was given, leaving the job's default compression
        // settings.
        compressParams.configure(job);
      }

      // The URI becomes the job's output file name.
      MRJobConfigurator.OXHFileOutputFormat.public_setOutputName(job, uri);
    }

    /**
     * TEXT and XML both give text values and ORACLE_CSX gives byte values; arity picks a null key
     * (1) or a text key (2). For example ORACLE_CSX with arity 2 yields OUTPUT_TEXT_BYTES.
     */
    private Pair<Class<?>, Class<?>> getOutputType(OXHParameters params) {
      final Pair<Class<?>, Class<?>> result;

      final int opArity = params.getOperatorArity();
      OXQCSerializationParameters.SerializationMethod method =
          params.getSerializationParameters().getMethodEnum();
      switch (method) {
        case TEXT:
        case XML:
          switch (opArity) {
            case 1:
              result = OUTPUT_NULL_TEXT;
              break;
            case 2:
              result = OUTPUT_TEXT_TEXT;
              break;
            default:
              throw new IllegalArgumentException(String.valueOf(opArity));
          }
          break;
        case ORACLE_CSX:
          switch (opArity) {
            case 1:
              result = OUTPUT_NULL_BYTES;
              break;
            case 2:
              result = OUTPUT_TEXT_BYTES;
              break;
            default:
              throw new IllegalArgumentException(String.valueOf(opArity));
          }
          break;
        default:
          throw new IllegalStateException();
      }
      return result;
    }
  }

  //***************************************
  //***** SerDe implementations
  //***************************************

  /**
   * Makes writables with a string key and serialized text value.
   */
  private static final class SeqFileTextSerializer extends TextSerializer {

    /**
     * Fixed at construction; serializeKey switches on it for each record.
     */
    private final int m_opArity;
    /**
     * Allocated only for arity 2 and reused, so each serializeKey call overwrites the key returned
     * by the previous call.
     */
    private final Text m_keyWritable;

    private SeqFileTextSerializer(OXHParameters params, TokenIterator content,
                                  RecordWriter<?, ?> recordWriter) {
      super(content, recordWriter, params.getSerializationParameters());

      m_opArity = params.getOperatorArity();
      // Arities other than 1 and 2 fail here at construction rather than at the first record.
      switch (m_opArity) {
        case 1:
          m_keyWritable = null;
          break;
        case 2:
          m_keyWritable = new Text();
          break;
        default:
          throw new IllegalArgumentException(String.valueOf(m_opArity));
      }
    }

    @Override
    protected Object serializeKey(String key) throws XQueryException, IOException {
      Object result;
      switch (m_opArity) {
        case 1:
          // Arity 1 keeps TextSerializer's own key handling instead of returning NullWritable as
          // KeySerializer does.
          result = super.serializeKey(key);
          break;
        case 2:
          m_keyWritable.set(key);
          result = m_keyWritable;
          break;
        default:
          throw new IllegalArgumentException(String.valueOf(m_opArity));
      }
      return result;
    }
  }

  /**
   * Shared key logic for the XML and binary XML serializers: arity 1 gives the NullWritable
   * singleton, and arity 2 gives one reused Text.
   */
  static private class KeySerializer {

    private final int m_opArity;
    private final Text m_keyWritable;

    public KeySerializer(OXHParameters params) {
      m_opArity = params.getOperatorArity();
      switch (m_opArity) {
        case 1:
          m_keyWritable = null;
          break;
        case 2:
          m_keyWritable = new Text();
          break;
        default:
          throw new IllegalArgumentException(String.valueOf(m_opArity));
      }
    }

    public Writable serialize(String key) {
      final Writable result;
      switch (m_opArity) {
        case 1:
          // No key is written, which matches the null key class chosen by getOutputType for arity
          // 1.
          result = NullWritable.get();
          break;
        case 2:
          // The same Text instance is returned each time, holding only the latest key.
          m_keyWritable.set(key);
          result = m_keyWritable;
          break;
        default:
          throw new IllegalArgumentException(String.valueOf(m_opArity));
      }
      return result;
    }
  }

  /**
   * Makes writables with a string key and serialized XML value.
   */
  private static final class SeqFileXMLSerializer extends TextXMLSerializer {

    /**
     * Key conversion is delegated; value encoding stays with TextXMLSerializer.
     */
    private final KeySerializer m_keySerializer;

    public SeqFileXMLSerializer(OXHParameters params, TokenIterator content,
                                RecordWriter<?, ?> recordWriter) {
      super(content, recordWriter, params.getSerializationParameters());
      m_keySerializer = new KeySerializer(params);
    }

    @Override
    protected Object serializeKey(String key) throws XQueryException, IOException {
      return m_keySerializer.serialize(key);
    }
  }

  /**
   * Makes writables with a string key and binary XML value.
   */
  private static final class SeqFileBinXMLSerializer extends BytesWritableXMLSerializer {

    /**
     * Keys are built as in the XML serializer; only the value encoding differs.
     */
    private final KeySerializer m_keySerializer;

    private SeqFileBinXMLSerializer(OXHParameters params, TokenIterator content,
                                    RecordWriter<?, ?> recordWriter) {
      super(content, recordWriter, params.getSerializationParameters());
      m_keySerializer = new KeySerializer(params);
    }

    @Override
    protected Object serializeKey(String key) throws XQueryException, IOException {
      return m_keySerializer.serialize(key);
    }
  }
}
