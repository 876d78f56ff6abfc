/*
 * Writes the key/value pairs of a put operator into the KV store in two phases. First, during the
 * query job, a serializer turns each pair into a sequence-file record, with string keys converted
 * to the store's binary Key form. Second, a map-only commit job reads those files back, and its
 * mapper writes each record into the store. The factory chooses the operator signature and the
 * serializer from the API (TABLE, KV or LOB) and the method, and the commit configurator chooses
 * the matching mapper from the same parameters. Each commit mapper opens one store handle per
 * task, writes all of its records through it, and then closes it.
 */
package oracle.hadoop.xquery.adapter.kvstore;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.adapter.OXHPut;
import oracle.hadoop.xquery.adapter.avro.TokensToAvro;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.operators.OXHImplementationDetails;
import oracle.hadoop.xquery.runtime.MRErrorRecovery;
import oracle.hadoop.xquery.runtime.MRJob;
import oracle.hadoop.xquery.runtime.MRJobConfigurator;
import oracle.hadoop.xquery.runtime.MRWorkerContext;
import oracle.hadoop.xquery.util.OXHLogger;
import oracle.kv.FaultException;
import oracle.kv.KVStore;
import oracle.kv.Key;
import oracle.kv.Value;
import oracle.kv.avro.AvroCatalog;
import oracle.kv.avro.GenericAvroBinding;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.runtime.node.DeflateRec;
import oracle.xml.xquery.util.CollectionTools;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;

public class KVStorePut extends OXHPut
{
  /**
   * Set by init from the operator's KVStoreParameters; isConvertFirstStringToText depends on it,
   * so it is meaningful only after init has run.
   */
  private KVStoreParameters.KVStoreAPI m_api;

  public KVStorePut(oracle.xml.xquery.xdbc.Context context, oracle.xml.xquery.xdbc.Context staticContext, TokenIterator[] subIters)
  {
    super(context, staticContext, subIters);
  }

  @Override
  public void init() throws XQueryException
  {
    super.init();
    m_api = ((KVStoreParameters)OXHImplementationDetails.get(m_operator).getParameters()).getAPI();
  }

  @Override
  protected boolean isConvertFirstStringToText()
  {
    // Returns false only for the TABLE API, whose key and value are both written as Text (see
    // configureOutputJob); KV and LOB return true.
    return m_api != KVStoreParameters.KVStoreAPI.TABLE;
  }

  /**
   * Ties the put operator to the KV store format: it picks the signature and serializer for the
   * query job and declares a JOB commit, whose configurator then drives the commit job.
   */
  public static class KVStoreSerializerFactory extends KVStoreSerDeFactory
  implements OXHDataFormat.CommitJobSerializerFactory
  {
    @Override
    public List<Signature> getOperatorSignature(OXHParameters params,
                                                Operator op)
    {
      KVStoreParameters kvprms = (KVStoreParameters)params;
      // TABLE accepts only the JSON text method and gives a string/string signature. KV with Avro
      // XML gives string/node; for any other KV method, control falls through into the LOB case.
      // There, Tika is rejected, and the serialization method decides: TEXT gives string/string,
      // while XML or ORACLE_CSX gives string/node.
      switch (kvprms.getAPI()) {
        case TABLE:
          if (kvprms.isMethodJsonText())
            return SIGNATURE_STRING_STRING;
          else
            throw new IllegalStateException(kvprms.getMethod());
        case KV:
          if (kvprms.isMethodAvroXML())
            return SIGNATURE_STRING_NODE;
        case LOB:
          if (kvprms.isMethodTika())
            throw new IllegalStateException(kvprms.getMethod());
          switch (params.getSerializationParameters().getMethodEnum()) {
            case TEXT:
              return SIGNATURE_STRING_STRING;
            case XML:
            case ORACLE_CSX:
              return SIGNATURE_STRING_NODE;
          default:
            throw new IllegalStateException
              (String.valueOf(params.getSerializationParameters().getMethodEnum()));
          }
        default:
          throw new IllegalStateException(String.valueOf(kvprms.getAPI()));
      }
    }

    @Override
    public OXHDataFormat.Serializer createSerializer(OXHParameters params,
                                       TokenIterator keysIter,
                                       RecordWriter recordWriter,
                                       MRWorkerContext workerCxt,
                                       oracle.xml.xquery.xdbc.Context staticContext)
      throws XQueryException
    {
      KVStoreParameters kvprms = (KVStoreParameters)params;
      // Mirrors the dispatch in getOperatorSignature, so each accepted signature gets its
      // serializer. TABLE uses AtomicTextKeyValueSerializer, KV with Avro XML uses
      // KVStoreAvroSerializer, and every other KV or LOB case with TEXT, XML or ORACLE_CSX uses
      // KVStoreSerializer.
      switch (kvprms.getAPI()) {
        case TABLE:
          if (kvprms.isMethodJsonText())
            return new AtomicTextKeyValueSerializer(keysIter, recordWriter);
          else
            throw new IllegalStateException(kvprms.getMethod());
        case KV:
          if (kvprms.isMethodAvroXML())
            return new KVStoreAvroSerializer(kvprms, keysIter, recordWriter, workerCxt, staticContext);
        case LOB:
          if (kvprms.isMethodTika())
            throw new IllegalStateException(kvprms.getMethod());
          switch (kvprms.getSerializationParameters().getMethodEnum()) {
            case TEXT:
            case XML:
            case ORACLE_CSX:
              return new KVStoreSerializer(params, keysIter, recordWriter);
            default:
              throw new IllegalStateException
                (String.valueOf(kvprms.getSerializationParameters().getMethodEnum()));
          }
        default:
          throw new IllegalStateException(String.valueOf(kvprms.getAPI()));
      } 
    }

    @Override
    public Class<? extends TokenIterator> getOperatorImplClass(OXHParameters params)
    {
      return KVStorePut.class;
    }

    @Override
    public boolean usesRecordWriter(OXHParameters params)
    {
      return true;
    }

    @Override
    public OXHDataFormat.CommitKind getCommitKind(OXHParameters params)
    {
      // With a JOB commit, nothing reaches the store during the query job; writes happen only in
      // the commit job built by createCommitJobConfigurator over the produced paths.
      return OXHDataFormat.CommitKind.JOB;
    }

    @Override
    public MRJobConfigurator createCommitJobConfigurator(OXHParameters params,
                                                         Path[] paths)
    {
      return new KVStoreCommitJobConfigurator(paths, (KVStoreParameters)params);
    }

    @Override
    public void configureOutputJob(OXHParameters params, String outputName, Job job)
    {
      KVStoreParameters kvprms = (KVStoreParameters)params;
      boolean outputIsTable = (kvprms.getAPI() == KVStoreParameters.KVStoreAPI.TABLE);

      // Sequence files let the commit job read the records back with SequenceFileInputFormat.
      // TABLE writes Text/Text pairs, which KVStoreTableCommitJobMapper reads as table name and
      // row JSON; KV and LOB write BytesWritable pairs, which KVStoreCommitJobMapperKV casts back.
      job.setOutputFormatClass(SequenceFileOutputFormat.class);
      job.setOutputKeyClass(outputIsTable ? Text.class : BytesWritable.class);
      job.setOutputValueClass(outputIsTable ? Text.class : BytesWritable.class);

      MRJobConfigurator.OXHFileOutputFormat.public_setOutputName(job, outputName);
    }
  }

  /**
   * Converts each value item into a GenericRecord with TokensToAvro, using the schema named by
   * m_avroSchemaName from the store's Avro catalog, then encodes the record into the store's Value
   * bytes through the generic binding.
   */
  public final static class KVStoreAvroSerializer extends AbstractSerializer
  {
    private final BytesWritable m_keyWritable = new BytesWritable();
    private final BytesWritable m_valueWritable = new BytesWritable();
    private final TokensToAvro m_converter;
    private final GenericAvroBinding m_binding;

    protected KVStoreAvroSerializer(KVStoreParameters params,
                                    TokenIterator keysItr,
                                    RecordWriter recordWriter,
                                    MRWorkerContext workerCxt,
                                    oracle.xml.xquery.xdbc.Context staticContext)
      throws XQueryException
    {
      super(DeflateRec.wrap(keysItr), recordWriter);

      KVStoreContext kvcxt = KVStoreContext.get(workerCxt);
      AvroCatalog avroCatalog = kvcxt.getAvroCatalog();
      String avroSchemaName = params.m_avroSchemaName;

      // Only the catalog's current schemas are searched; an unknown name stops construction with
      // AVRO0004.
      Schema schema =
        avroCatalog.getCurrentSchemas().get(avroSchemaName);
      if (schema == null)
        throw OXHException.AVRO0004.create(avroSchemaName);

      m_binding = avroCatalog.getGenericBinding(schema);
      m_converter = new TokensToAvro(staticContext, schema);
    }

    @Override
    protected Writable serializeValue(String ignore)
      throws XQueryException, IOException
    {
      // The string argument is unused; the record is built from the deflated tokens in
      // m_valueIter.
      GenericRecord item =
        (GenericRecord)m_converter.convertDeflated(m_valueIter);
      Value value;
      try {
        // A record the binding rejects surfaces as AVRO0007 carrying the binding's message.
        value = m_binding.toValue(item);
      }
      catch (IllegalArgumentException iax) {
        throw OXHException.AVRO0007.create(iax, iax.getMessage());
      }
      // These are the Value's serialized bytes, not the raw Avro payload, so the commit job must
      // rebuild the value with Value.fromByteArray (KVStoreCommitJobMapperAvro).
      byte[] buf = value.toByteArray();
      // The same writable is refilled and returned for every record.
      m_valueWritable.set(buf, 0, buf.length);

      return m_valueWritable;
    }

    @Override
    protected Writable serializeKey(String key)
      throws XQueryException, IOException
    {
      KVStorePut.convertKey(key, m_keyWritable);
      return m_keyWritable;
    }
  }

  /**
   * Values are written by BytesWritableXMLSerializer according to the serialization parameters;
   * only the key encoding is specialised here.
   */
  public final static class KVStoreSerializer extends BytesWritableXMLSerializer
  {
    private final BytesWritable m_keyWritable = new BytesWritable();

    public KVStoreSerializer(OXHParameters params,
                             TokenIterator keysIter,
                             RecordWriter recordWriter)
      throws XQueryException
    {
      super(keysIter, recordWriter, params.getSerializationParameters());
    }

    /**
     * Serializes the specified string key to a binary KV Store prim array.
     */
    @Override
    protected Writable serializeKey(String key)
      throws XQueryException, IOException
    {
      KVStorePut.convertKey(key, m_keyWritable);
      return m_keyWritable;
    }

  }

  /**
   * Serializes the specified string key to a binary KV Store prim array.
   */
  private static void convertKey(String key, BytesWritable bytes)
    throws XQueryException
  {
    // Key.fromString parses the key's path string form; a string it rejects becomes KVST0002
    // naming the key. The bytes from toByteArray are decoded again with Key.fromByteArray in
    // KVStoreCommitJobMapperKV.
    Key ki;
    try {
      ki = Key.fromString(key);
    } catch (IllegalArgumentException iax) {
      throw OXHException.KVST0002.create(key);
    }
    byte[] buf = ki.toByteArray();
    bytes.set(buf, 0, buf.length);
  }

  /**
   * Builds the commit job. It is map-only over the sequence files written by the query job, with
   * NullOutputFormat, so the mapper's writes to the store are the job's only effect.
   */
  public final static class KVStoreCommitJobConfigurator extends MRJobConfigurator
  {
    /**
     * The TABLE mapper is resolved by name in configure; if the class cannot be found, configure
     * fails with OXH0010.
     */
    private final String TABLE_COMMIT_MAPPER_CLASS_NAME =
      OXHDataFormat.KV.getClassName("KVStoreTableCommitJobMapper");

    private final Path[] m_inputPaths;
    private final KVStoreParameters m_params;

    private KVStoreCommitJobConfigurator(Path[] paths, KVStoreParameters params)
    {
      m_inputPaths = paths;
      m_params = params;

    }

    @Override
    public void configure(MRJob mrJob) throws XQueryException, IOException
    {
      Class<? extends Mapper> mapper;
      // TABLE uses the named table mapper. KV uses the Avro mapper when the method is Avro XML and
      // the basic mapper otherwise. LOB uses the LOB mapper. Tika is rejected for both KV and LOB.
      switch (m_params.getAPI()) {
        case TABLE:
          try {
            mapper = Class.forName(TABLE_COMMIT_MAPPER_CLASS_NAME).asSubclass(KVStoreCommitJobMapper.class);
          } catch (ClassNotFoundException cnfx) {
            throw OXHException.OXH0010.create(cnfx);
          }
          break;
        case KV:
          if (m_params.isMethodTika())
            throw new IllegalStateException(m_params.getMethod());
          if (m_params.isMethodAvroXML())
            mapper = KVStoreCommitJobMapperAvro.class;
          else
            mapper = KVStoreCommitJobMapperBasic.class;
          break;
        case LOB:
          if (m_params.isMethodTika())
            throw new IllegalStateException(m_params.getMethod());
          mapper = KVStoreCommitJobMapperLOB.class;
          break;
        default:
          throw new IllegalStateException(String.valueOf(m_params.getAPI()));
      }

      Job hadoopJob = mrJob.getHadoopJob();
      FileInputFormat.setInputPaths(hadoopJob, m_inputPaths);
      hadoopJob.setInputFormatClass(SequenceFileInputFormat.class);
      hadoopJob.setOutputFormatClass(NullOutputFormat.class);
      hadoopJob.setMapperClass(mapper);
      // With no reducers, each map task writes its split straight to the store.
      hadoopJob.setNumReduceTasks(0);
    }

    @Override
    public void getFormatNamesAndMethods(Set<List<String>> result)
    {
      // Reports the KV format name paired with the configured method.
      result.add(CollectionTools.newList(OXHDataFormat.KV.getName(),
                                         m_params.getMethod()));
    }
  }

  /**
   * The incoming bytes are already a serialized Value produced by KVStoreAvroSerializer, so they
   * are decoded rather than wrapped.
   */
  public static final class KVStoreCommitJobMapperAvro extends KVStoreCommitJobMapperBasic
  {
    @Override
    public Value convertValue(byte[] data)
    {
      return Value.fromByteArray(data);
    }
  }

  public static class KVStoreCommitJobMapperBasic extends KVStoreCommitJobMapperKV
  {
    @Override
    protected final void put(KVStore kvstore, Key key, BytesWritable value)
      throws IOException, InterruptedException
    {
      /* No need for an update here, set the value */
      kvstore.put(key, convertValue(asByteArray(value, false)));
    }

    /**
     * Wraps the raw bytes as a new Value; KVStoreCommitJobMapperAvro overrides this for
     * pre-encoded values.
     */
    public Value convertValue(byte[] data)
    {
      return Value.createValue(data);
    }
  }

  public static class KVStoreCommitJobMapperLOB extends KVStoreCommitJobMapperKV
  {
    @Override
    protected void put(KVStore kvstore, Key key, BytesWritable value)
      throws IOException, InterruptedException
    {
      // Streams the value bytes into the store as a LOB under the given key.
      kvstore.putLOB(key, asByteInputStream(value), null, 0, null);
    }
  }

  /**
   * Runs the KV and LOB commit loop: every record's key bytes are turned back into a Key, and the
   * subclass's put writes the value. A FaultException on one record is wrapped as KVST0020 and
   * passed to errRecovery.trySkip instead of leaving the loop directly; other exceptions
   * propagate.
   */
  public static abstract class KVStoreCommitJobMapperKV extends KVStoreCommitJobMapper
  {
    @Override
    protected final void runImpl(Mapper.Context context,
                                 OXHConfiguration oxhcfg,
                                 MRErrorRecovery errRecovery,
                                 KVStore kvstore)
      throws IOException, InterruptedException, XQueryException
    {
      while (context.nextKeyValue()) {
        try {
          BytesWritable key = (BytesWritable)context.getCurrentKey();
          BytesWritable value = (BytesWritable)context.getCurrentValue();

          put(kvstore, Key.fromByteArray(asByteArray(key, false)), value);
        }
        catch (FaultException fe) {
          /* failed due to network or server failure */
          XQueryException xqe =
            OXHException.KVST0020.create(oxhcfg.getSourceLocation(),
                                         fe, fe.toString());
          errRecovery.trySkip(xqe);
        }
      }
    }

    protected abstract void put(KVStore kvstore, Key key, BytesWritable value)
      throws IOException, InterruptedException;    
  }

  /**
   * Overrides Mapper.run, so the whole split is processed by runImpl through a single store handle
   * instead of calling map per record.
   */
  public static abstract class KVStoreCommitJobMapper extends Mapper
  {
    /**
     * Opens the KV store and hands the task's records to runImpl, closing
     * the store afterwards.
     */
    public void run(Mapper.Context context)
      throws IOException, InterruptedException
    {
      try {
        Configuration hconf = context.getConfiguration();
        OXHConfiguration oxhcfg = new OXHConfiguration(hconf);
        MRErrorRecovery errRecovery = new MRErrorRecovery();
        // Error recovery is bound to this task's configuration and context before runImpl can call
        // trySkip.
        errRecovery.reset(oxhcfg, (TaskInputOutputContext)context, OXHLogger.DEFAULT);

        KVStoreContext.KVStoreHandle kvHandle = KVStoreContext.create(oxhcfg).getKVStore();
        try {
          runImpl(context, oxhcfg, errRecovery, kvHandle.get());
        } finally {
          // Closed in finally, so the handle is released even when runImpl throws.
          kvHandle.close();
        }
      }
      catch (XQueryException xqx) {
        // run may only throw IOException or InterruptedException, so query errors are wrapped.
        throw new IOException(xqx);
      }
    }

    protected abstract void runImpl(Mapper.Context context,
                                    OXHConfiguration oxhcfg,
                                    MRErrorRecovery errRecovery,
                                    KVStore kvstore)
      throws IOException, InterruptedException, XQueryException;
  }
}
