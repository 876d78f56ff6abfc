/*
 * Writes the tuples of an XQuery put operator as Avro records, which a separate MapReduce tool run
 * then loads into a database table. The nested factory does several things: on the master it
 * checks the user's function signature against the configured column types, it binds the operator
 * to OLHPut, it builds the Avro serializer for each writer, and it declares that commit happens
 * through a tool. At commit time the tool configurator points the loader at the main job's Avro
 * files, writes a loader map file beside them, and picks the output format from the configured
 * method. Each operator invocation yields at most one array tuple, with one value per column.
 */
package oracle.hadoop.xquery.adapter.olh;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.hadoop.loader.lib.input.AvroInputFormat;
import oracle.hadoop.loader.utils.OraLoaderConf;
import oracle.hadoop.utils.HadoopCompatibility;
import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHNoURIPut;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.adapter.avro.AvroFilePut;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.runtime.MRTool;
import oracle.hadoop.xquery.runtime.MRToolConfigurator;
import oracle.hadoop.xquery.runtime.MRWorkerContext;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQueryStaticException;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.runtime.node.Data;
import oracle.xml.xquery.runtime.util.TokenBuffer;
import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.BasicExtendedTokenFactory;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.util.IOTools;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * Each invocation reads one value per target attribute from m_subIters and passes them on together
 * as a single array tuple.
 */
public class OLHPut extends OXHNoURIPut
{
  /**
   * One-shot flag: init sets it, and the first fetchNextInputToken clears it, so every invocation
   * produces a single tuple followed by null.
   */
  private boolean  m_tuple;
  /**
   * Created lazily by atomize and reused for every column and every call.
   */
  private Data     m_atomizer;
  /**
   * One slot per target attribute, sized in the constructor and overwritten by each fetch.
   */
  private Token[]  m_tokens;

  public OLHPut(Context context, Context staticContext, TokenIterator[] targetAttrs)
  {
    super(context, staticContext, targetAttrs);
    m_tokens = new Token[targetAttrs.length];
  }

  @Override
  public void init() throws XQueryException
  {
    super.init();
    // Re-arms the one-tuple read, so that an operator that is initialized again yields a fresh
    // tuple.
    m_tuple = true;
  }

  public static class OLHSerializerFactory implements OXHDataFormat.CommitToolSerializerFactory
  {
    @Override
    public List<Signature> getOperatorSignature(OXHParameters parameters,
                                                Operator operator)
      throws XQueryException
    {
      Signature signature = operator.getSignature();
      // Validation runs only on the master, but the user's signature is returned unchanged in both
      // cases.
      if (OXHContext.isMaster(operator))
        validateUserSignature((OLHParameters)parameters, operator, signature);

      return Collections.singletonList(signature);
    }

    private void validateUserSignature(OLHParameters parameters,
                                       Operator operator,
                                       Signature userSignature)
      throws XQueryException
    {
      List<XQueryType> expected = userSignature.getInputTypes();
      Map<String, String> types = parameters.getColumnTypes();

      // Arity must match exactly; for example, a three-argument function with two configured
      // column types fails with OLH0016.
      if (expected.size() != types.size())
        throw OXHException.OLH0016.create(operator.getSourceLocation());

      for (int i=0; i < expected.size(); i++)
      {
        XQueryType expectedType = expected.get(i);
        // Column types are looked up by argument position written as a decimal string, so the
        // first argument uses key "0".
        String typeName = types.get(String.valueOf(i));
        XQueryType providedType = OLHTable.getXQueryType(typeName);

        // An argument passes when its declared type is a subtype of the type derived from the
        // column, or when it is declared item()*; the error reports the position as 1-based (i+1).
        if (!expectedType.isSubtypeOf(providedType) && !(expectedType.equals(XQueryType.ITEM_STAR)))
          throw OXHException.OLH0017.create(operator.getSourceLocation(),
                                            expectedType.toString(), i+1, typeName, providedType, providedType);
      }
    }

    @Override
    public Class<? extends TokenIterator> getOperatorImplClass(OXHParameters parameters)
    {
      return OLHPut.class;
    }

    @Override
    public OXHDataFormat.Serializer createSerializer(OXHParameters parameters,
                                                     TokenIterator input,
                                                     RecordWriter writer,
                                                     MRWorkerContext workerContext,
                                                     Context context)
    throws XQueryException
    {
      // Each serializer turns the current input value into a GenericRecord using the Avro schema
      // and column types held in the parameters.
      return new OLHAvroSerializer((OLHParameters)parameters, input, writer, context);
    }

    @Override
    public boolean usesRecordWriter(OXHParameters parameters)
    {
      // Records go through the main job's RecordWriter, which configureOutputJob sets up as an
      // Avro file output.
      return true;
    }

    @Override
    public OXHDataFormat.CommitKind getCommitKind(OXHParameters parameters)
    {
      // TOOL means the rows are loaded by a separate tool run after the main job, and
      // createCommitToolConfigurator prepares that run.
      return OXHDataFormat.CommitKind.TOOL;
    }

    @Override
    public OLHToolConfigurator createCommitToolConfigurator(OXHParameters parameters,
                                                            Path input, Path[] files)
    {
      // The path named input here is the main job's output path, which becomes
      // m_mainJobOutputPath; files are the Avro files that the loader reads.
      return new OLHToolConfigurator((OLHParameters)parameters, input, files);
    }

    @Override
    public void configureOutputJob(OXHParameters parameters,
                                   String outputName,
                                   Job job)
    {
      // The main job writes Avro files under outputName using the schema built from the table
      // columns.
      AvroFilePut.configure(job, ((OLHParameters)parameters).getAvroSchema(),
                            outputName, null, null);
    }

    @Override
    public OXHParameters createParameters()
    {
      return new OLHParameters();
    }
  }

  /**
   * Prepares the loader tool run that reads the Avro files from the main job and writes them out
   * through the output format chosen by the method parameter.
   */
  public static final class OLHToolConfigurator extends MRToolConfigurator
  {
    private final Path[] m_inputPaths;
    private final Path m_mainJobOutputPath;
    private final OLHParameters m_params;
    /**
     * Placeholder value written into the loader's classpath properties in place of a real list.
     */
    private static final String COMMA_VALUE = ",";

    private OLHToolConfigurator(OLHParameters params,
                                Path resultPath,
                                Path[] inputPaths)
    {
      m_inputPaths = inputPaths;
      m_params = params;
      m_mainJobOutputPath = resultPath;
    }

    @Override
    public void configure(MRTool tool)
    throws XQueryException, IOException
    {
      // The tool class is named by string, so it is resolved only when the tool runs.
      tool.setTool("oracle.hadoop.loader.OraLoader");

      // input is 'hard-coded' by the master job
      tool.setInputPaths(m_inputPaths);

      // OLH needs the output information
      OXHConfiguration conf = tool.getConfiguration();
      // The loader writes under the job output directory in a subdirectory named after the output;
      // for example, outputDir/out1.
      Path path = new Path(conf.getOutputDir(), m_params.getOutputName());
      tool.setOutputPath(path);

      // m_params are auto-generated from user code.
      Configuration hadoopConf = conf.getHadoopConfiguration();

      // Parameters are copied in first, so the settings made after this line (cache path, loader
      // map, classpath) overwrite any properties with the same names.
      m_params.updateConfiguration(hadoopConf);

      // redirect OLH's cache directory under the main job output path
      setOlhCachePath(hadoopConf, m_mainJobOutputPath);

      // create the loader map file for OLH
      createLoaderMapFile(hadoopConf, m_mainJobOutputPath);

      // set hadoop input/output classes.
      setHadoopProperties(tool, path);

      // Runs last, after every other property, so these placeholder values are the ones the loader
      // sees.
      configureOLHToSkipClasspathSetup(hadoopConf);
    }

    private void setOlhCachePath(Configuration conf, Path distCachePath)
    {
      // For a main job output path of /x, the cache goes to /x/olhcache.
      conf.set("oracle.hadoop.loader.olhcachePath", new Path(distCachePath,
                                                             "olhcache").toString());
    }

    /**
     * Sets the input format, output format, and input and output paths on the tool's Hadoop job
     * directly, alongside the paths already given to the tool.
     */
    private void setHadoopProperties(MRTool tool, Path outputPath) throws XQueryException, IOException
    {
      Job job = tool.getHadoopJob();
      // Use OLH's Avro input format.
      job.setInputFormatClass(AvroInputFormat.class);

      // Override the actual output format depending on how the user wanted
      // the tool to write the data out.
      job.setOutputFormatClass(getOutputFormatClass());

      // files are auto-generated by the put operator - this is where the operator
      // will place its data.
      FileInputFormat.setInputPaths(job, m_inputPaths);

      // set an output location in DFS for the OLH job.
      FileOutputFormat.setOutputPath(job, outputPath);
    }

    /**
     * Maps the method parameter to an output format class name; any other value, including null,
     * throws IllegalStateException carrying that value.
     */
    private Class<? extends OutputFormat> getOutputFormatClass() throws XQueryException
    {
      String method = m_params.getMethod();
      final String outputFormatClass;

      if ("jdbc".equals(method))
        outputFormatClass = "oracle.hadoop.loader.lib.output.JDBCOutputFormat";
      else if ("oci".equals(method))
        outputFormatClass = "oracle.hadoop.loader.lib.output.OCIOutputFormat";
      else if ("datapump".equals(method))
        outputFormatClass = "oracle.hadoop.loader.lib.output.DataPumpOutputFormat";
      else if ("text".equals(method))
        outputFormatClass = "oracle.hadoop.loader.lib.output.DelimitedTextOutputFormat";
      else
        throw new IllegalStateException(method);

      try
      {
        // The class is loaded by name at runtime; if it cannot be found, the failure is reported
        // as CLASS_NOT_FOUND, and asSubclass throws ClassCastException if the class is not an
        // OutputFormat.
        return Class.forName(outputFormatClass).asSubclass(OutputFormat.class);
      }
      catch (ClassNotFoundException e)
      {
        throw XQueryStaticException.CLASS_NOT_FOUND.create(e, outputFormatClass);
      }
    }

    private void configureOLHToSkipClasspathSetup(Configuration conf)
    {
      // blank out OLH's classpath-related settings so that it skips its own
      // classpath setup and does not depend on olh_home.
      conf.set(OraLoaderConf.PROPERTY.LIBJARS.toString(), COMMA_VALUE);
      conf.set(OraLoaderConf.PROPERTY.SHARED_LIBS.toString(), COMMA_VALUE);
      conf.set(OraLoaderConf.PROPERTY.OLH_HOME.toString(), COMMA_VALUE);
      // Turns off the loader's own classpath check, which matches the placeholder library settings
      // above.
      conf.set("oracle.hadoop.loader.enforceClasspath", "false");

      // this property name depends on the version of Hadoop being used.
      conf.set("oracle.hadoop.loader.libjars.kit" + HadoopCompatibility.getCompatibility(),
               COMMA_VALUE);
    }

    /**
     * Writes the loader map as loaderMapDir/<outputName>-loader-map.xml (for example
     * out1-loader-map.xml) and records its location in the configuration.
     */
    private void createLoaderMapFile(Configuration conf, Path loaderMapDir)
    throws XQueryException
    {
      OutputStream os = null;
      final Path loaderMapFile;
      try
      {
        FileSystem fs = FileSystem.get(conf);
        loaderMapFile = new Path(loaderMapDir,
                                 m_params.getOutputName() + "-loader-map.xml");
        os = fs.create(loaderMapFile);
        // Encoded as UTF-8, which matches the encoding declared in the XML that getLoaderMap
        // produces.
        os.write(m_params.getTable().getLoaderMap().getBytes(IOTools.UTF_8));
        // Closed here so that a failure to flush the file is reported, not dropped.
        os.close();
      }
      catch (IOException ioe)
      {
        // Any failure to create, write or close the file is reported as OLH0013. The stream is
        // closed in finally either way.
        throw OXHException.OLH0013.create(ioe, ioe.getMessage());
      }
      finally
      {
        IOTools.closeQuietly(os);
      }

      // Reached only after a successful write, because any IOException has already been thrown as
      // OLH0013.
      conf.set(OraLoaderConf.PROPERTY.LOADER_MAP_FILE.toString(), loaderMapFile.toString());
      // a non-empty placeholder; the loader map already names the target table.
      conf.set(OLHParameters.OLHProperty.TARGET_TABLE.getConfigPropertyName(), " ");
      // Deprecation warnings are switched off for the loader run.
      conf.set(OraLoaderConf.PROPERTY.PRINT_DEPRECATION_WARNINGS.toString(),
               Boolean.FALSE.toString());
    }
  }

  /**
   * Serializes the main job's output as Avro GenericRecords; each instance parses the schema
   * string once in its constructor.
   */
  private static class OLHAvroSerializer extends AvroFilePut.AvroSerializer<GenericRecord>
  {
    private final TokensToAvro m_converter;

    protected OLHAvroSerializer(OLHParameters params, TokenIterator input,
                                RecordWriter<Object, Object> writer, Context context)
    {
      super(input, writer);
      Schema schema = new Schema.Parser().parse(params.getAvroSchema());
      // The column types guide how each token is converted into the matching Avro field.
      m_converter = new TokensToAvro(context, schema, params.getColumnTypes());
    }

    @Override
    public GenericRecord getAvro() throws XQueryException
    {
      // Converts the superclass's current value into one record.
      return m_converter.convert(m_valueIter);
    }
  }

  // reads tokens (as opposed to sequences of tokens) and returns array-tuple
  // containing one token per column
  @Override
  protected Token fetchNextInputToken() throws XQueryException
  {
    // The first call after init builds the tuple, and every later call falls through to return
    // null, which ends the input.
    if (m_tuple)
    {
      for (int i=0; i < m_subIters.length; i++)
      {
        // A column whose sequence is empty leaves null in its slot.
        m_tokens[i] = m_subIters[i].next();
        // A single atomic token is kept as it is; when there are further tokens or the token is a
        // node, the rest of the sequence is buffered and atomized to one value. For example, a
        // node whose content is 5 becomes a single value, while (1, 2) fails with OLH0018.
        if (m_tokens[i] != null &&
            (m_subIters[i].hasNext() || Token.Kind.isNode(m_tokens[i])))
        {
          TokenBuffer buffer = new TokenBuffer();
          buffer.add(m_tokens[i]);
          buffer.addAll(m_subIters[i]);

          // if more than one token or token is node, atomize the sequence
          m_tokens[i] = atomize(buffer, i);
        }
      }

      // Cleared before returning, so the next call yields null.
      m_tuple = false;
      return BasicExtendedTokenFactory.INSTANCE.createArrayTuple(m_tokens);
    }

    return null;
  }

  /**
   * Atomizes a buffered sequence that must produce exactly one atomic value, which is then
   * materialized; column is the 0-based position reported with OLH0018.
   */
  private Token atomize(TokenBuffer buffer, int column) throws XQueryException
  {
    if (m_atomizer == null)
    {
      // Built once and reused; each call only swaps the producer and reopens it.
      m_atomizer = new Data(null, m_staticContext, null);
      m_atomizer.setTokenFactory(BasicTokenFactory.INSTANCE);
    }

    m_atomizer.setProducer(buffer.iterator());
    m_atomizer.open();
    Token retVal = ((AtomicToken)m_atomizer.next()).materialize();

    // A second atomic value means the column received a sequence, so the call fails instead of
    // dropping values.
    if (m_atomizer.hasNext())
      throw OXHException.OLH0018.create(m_sourceLoc, column);

    m_atomizer.close();
    return retVal;
  }
}
