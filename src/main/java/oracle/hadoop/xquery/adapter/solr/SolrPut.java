/*
 * Turns the values of a Solr put into Solr input documents and then indexes them with the Solr
 * MapReduce indexer tool. SolrSerializerFactory connects the parts. Query tasks normalize each
 * value and, through SolrSerializer, write it to sequence files with NullWritable keys and
 * SolrInputDocumentWritable values. At commit, SolrToolConfigurator builds the indexer's command
 * line from the options gathered by SolrParameters. The tool runs OXHSolrMapper, which opens each
 * sequence file named in its input, reads the documents back and emits them keyed by the schema's
 * unique key field.
 */
package oracle.hadoop.xquery.adapter.solr;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHNoURIPut;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.adapter.OXHPut;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.runtime.MRErrorRecovery;
import oracle.hadoop.xquery.runtime.MRJobConfigurator;
import oracle.hadoop.xquery.runtime.MRTool;
import oracle.hadoop.xquery.runtime.MRToolConfigurator;
import oracle.hadoop.xquery.runtime.MRWorkerContext;
import oracle.hadoop.xquery.util.OXHLogger;
import oracle.xml.xquery.adapter.stax.TokenStreamReader;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.serialization.SequenceNormalizer;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.util.IOTools;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.hadoop.HeartBeater;
import org.apache.solr.hadoop.SolrInputDocumentWritable;
import org.apache.solr.hadoop.SolrMapper;
import org.apache.solr.handler.loader.XMLLoader;

/**
 * NoURI put for a solr:put expression.
 */
public final class SolrPut extends OXHNoURIPut {
  /**
   * Constructor.
   */
  public SolrPut(Context context, Context staticContext, TokenIterator[] children) {
    super(context, staticContext, children);
  }

  /**
   * Solr serializer factory.
   */
  public static class SolrSerializerFactory implements OXHDataFormat.CommitToolSerializerFactory {

    @Override
    public OXHParameters createParameters() {
      return new SolrParameters();
    }

    @Override
    public List<Signature> getOperatorSignature(OXHParameters params, Operator srcOp)
      throws XQueryException {
      return OXHPut.SIGNATURE_NODE;
    }

    @Override
    public Class<? extends TokenIterator> getOperatorImplClass(OXHParameters params) {
      return SolrPut.class;
    }

    @Override
    public OXHDataFormat.Serializer createSerializer(
      OXHParameters params,
      TokenIterator tokenIter,
      RecordWriter recordWriter,
      MRWorkerContext workerContext,
      Context staticContext) throws XQueryException {

      SolrParameters solrParams = (SolrParameters) params;

      return new SolrSerializer(solrParams, tokenIter, recordWriter);
    }

    @Override
    public boolean usesRecordWriter(OXHParameters params) {
      // Documents go through the task's RecordWriter, whose output format is set by
      // configureOutputJob.
      return true;
    }

    @Override
    public void configureOutputJob(OXHParameters params, String outputName, Job job) {
      // These key and value types are the ones SolrSerializer writes and OXHSolrMapper reads back
      // from each file.
      job.setOutputFormatClass(SequenceFileOutputFormat.class);
      job.setOutputKeyClass(NullWritable.class);
      job.setOutputValueClass(SolrInputDocumentWritable.class);
      MRJobConfigurator.OXHFileOutputFormat.public_setOutputName(job, outputName);
    }

    @Override
    public OXHDataFormat.CommitKind getCommitKind(OXHParameters params) {
      // Commit runs a separate tool, set up by createCommitToolConfigurator, with the written
      // files as its input paths.
      return OXHDataFormat.CommitKind.TOOL;
    }

    @Override
    public MRToolConfigurator createCommitToolConfigurator(
      OXHParameters params,
      Path destPath,
      Path[] inputPaths) {

      SolrParameters solrParams = (SolrParameters) params;

      return new SolrToolConfigurator(solrParams, inputPaths);
    }
  }

  /**
   * Operator serializer.
   */
  private static final class SolrSerializer extends OXHPut.AbstractSerializerBase {
    public SolrSerializer(
      @SuppressWarnings("unused") SolrParameters params,
      TokenIterator childIter,
      RecordWriter recordWriter) {
      // the value is normalized into a document before it is read
      super(createNormalizedValueIter(childIter), recordWriter);
    }

    /**
     * SequenceNormalizer shapes the child's tokens into a document, using BasicTokenFactory for
     * the tokens, so the StAX reader below receives a single XML event stream.
     */
    private static TokenIterator createNormalizedValueIter(TokenIterator childIter) {
      final SequenceNormalizer iter = new SequenceNormalizer(childIter);
      iter.setTokenFactory(BasicTokenFactory.INSTANCE);
      return iter;
    }

    @Override
    public void serialize(String rootName) 
      throws IOException, InterruptedException, XQueryException {
      // Each call turns the current value into one Solr document and writes it under the shared
      // NullWritable key.
      write(NullWritable.get(), new SolrInputDocumentWritable(toSolrDocument()));
    }

    /**
     * Points the reused StAX reader at the current value and skips events up to the first start
     * element, which is where XMLLoader.readDoc begins reading the document.
     */
    private SolrInputDocument toSolrDocument() throws XQueryException {
      try {
        m_xmlReader.init(m_valueIter);

        while (m_xmlReader.next() != XMLEvent.START_ELEMENT) {
          /* skip */
        }
      } catch (XMLStreamException xse) {
        throw toXQueryException(xse);
      }

      try {
        return m_solrLoader.readDoc(m_xmlReader);
      } catch (XMLStreamException xse) {
        throw toXQueryException(xse);
      } catch (RuntimeException re) {
        // Runtime errors from the Solr loader are reported as SOLR0002, carrying the error text.
        throw OXHException.SOLR0002.create(re, re.toString());
      }
    }

    /**
     * If the stream error wraps an XQueryException, that original error is rethrown; otherwise the
     * stream error itself is reported as OXH0010.
     */
    private XQueryException toXQueryException(XMLStreamException xse) {
      final Throwable cause = xse.getNestedException();

      return (cause instanceof XQueryException) ?
               (XQueryException) cause :
               OXHException.OXH0010.create(xse, xse.toString());
    }

    /**
     * Both are reused across serialize calls; the reader is re-initialized on every call.
     */
    private final XMLLoader m_solrLoader = new XMLLoader();
    private final TokenStreamReader m_xmlReader = new TokenStreamReader(false);
  }

  /**
   * MR tool configurator.
   */
  private static final class SolrToolConfigurator extends MRToolConfigurator {
    private SolrToolConfigurator(SolrParameters params, Path[] inputPaths) {
      m_params = params;
      m_inputPaths = inputPaths;
    }

    @Override
    public void configure(MRTool mrTool) throws XQueryException, IOException {
      final Job job = mrTool.getHadoopJob();
      final OXHConfiguration config = mrTool.getConfiguration();
      final Configuration hadoopConfig = config.getHadoopConfiguration();

      // process command line options for the solr loader

      final Map<String, String> options = new LinkedHashMap<String, String>(m_params.getLoaderOptions());

      // preset options
      mrTool.setTool("org.apache.solr.hadoop.MapReduceIndexerTool");
      // Working on a copy keeps the options added here out of the map held by SolrParameters. The
      // input paths set here also appear again as the trailing arguments.
      mrTool.setInputPaths(m_inputPaths);
 
      // OXHSolrMapper reads the already-built documents from the sequence files named by the
      // tool's input.
      job.setMapperClass(OXHSolrMapper.class);
 
      // the loader tool always runs verbose

      options.put(SolrParameters.O_VERBOSE, null);

      // create the output directory

      Path hdfsTmp = config.getOutputDir();
      String outputName = m_params.getOutputName();

      // When an output name is set, the tool writes to a subdirectory of the configured output
      // directory; output name idx gives <outputDir>/idx.
      if (outputName != null) {
        hdfsTmp = new Path(hdfsTmp, outputName);
      }

      FileSystem fs = hdfsTmp.getFileSystem(hadoopConfig);
      // The directory is created before the tool runs, and its URI is passed as --output-dir.
      fs.mkdirs(hdfsTmp);
      mrTool.setOutputPath(hdfsTmp);
      options.put(SolrParameters.O_OUTPUT_DIR, hdfsTmp.toUri().toString());

      // temp morphline file

      File morphlineFile = config.createTempFileLocal("oxh-solr-", ".morphlines");

      // The local temp file is registered for deletion when the tool finishes, so it does not
      // outlive the run.
      mrTool.setDeleteOnCompletion(morphlineFile);

      final FileWriter os = new FileWriter(morphlineFile);
      // The morphline has a single loadSolr command and no transformation steps.
      os.write(DUMMY_MORPHLINE);
      os.close();

      options.put(SolrParameters.O_MORPHLINE_FILE, morphlineFile.getAbsolutePath());

      // now generate the command line arguments : options, then input paths

      for (Map.Entry<String, String> entry: options.entrySet()) {
        // A null value produces a bare flag such as --verbose; any other value follows its option
        // as a separate argument. An option that was already present and overwritten above keeps
        // its earlier position.
        mrTool.addArg("--" + entry.getKey());
        String value = entry.getValue();

        if (value != null) {
          mrTool.addArg(value);
        }
      }

      // Input paths come last, after every option.
      for (Path path: m_inputPaths) {
        mrTool.addArg(path.toUri().toString());
      }
    }

    private final SolrParameters m_params;
    private final Path[] m_inputPaths;

    final static String DUMMY_MORPHLINE =
      "morphlines:[ { id:id1 \n commands:[ { loadSolr {} } ] } ]";
  }

  /**
   * OXH extension of SolrMapper. Reads the Solr documents from the sequence
   * files named by the input and writes them keyed by their unique key field.
   */
  public static final class OXHSolrMapper extends SolrMapper<LongWritable, Text> {

    /**
     * Prepares per-task state once: reusable writables, a heartbeater, error recovery, and the
     * name of the schema's unique key field, found through a locator pointed at the task's Solr
     * home directory. A Solr runtime error while loading the schema is reported as SOLR0002 inside
     * an IOException.
     */
    @Override
    protected void setup(final Mapper.Context context)
      throws IOException, InterruptedException
    {
      super.setup(context);

      m_hadoopConfig = context.getConfiguration();
      m_config = new OXHConfiguration(m_hadoopConfig);
      m_idWritable = new Text();
      m_docWritable = new SolrInputDocumentWritable();
      m_heartBeater = new HeartBeater(context);
      m_errorRecovery = new MRErrorRecovery();
      m_errorRecovery.reset(m_config, context, OXHLogger.DEFAULT);

      try {
        SolrLocatorAccessor solrLocator = new SolrLocatorAccessor();

        solrLocator.setSolrHomeDir(getSolrHomeDir().toUri().getPath());
        m_idFieldName = solrLocator.getIndexSchema().getUniqueKeyField().getName();

      } catch (RuntimeException re) {
        throw new IOException(OXHException.SOLR0002.create(re, re.toString()));
      }
    }

    @Override
    protected void cleanup(Mapper.Context context)
      throws IOException, InterruptedException {
      m_heartBeater.close();

      super.cleanup(context);
    }

    /**
     * Each input value is the path of one sequence file written by SolrSerializer, not document
     * content; every document in that file is passed to mapDocument.
     */
    @Override
    protected void map(LongWritable key, Text value,
                       Mapper.Context context) throws IOException, InterruptedException {
      final NullWritable ignored = NullWritable.get();
      final Path path = new Path(value.toString());
      final FileSystem fs = path.getFileSystem(m_hadoopConfig);
      final SequenceFile.Reader reader = new SequenceFile.Reader(fs, path, m_hadoopConfig);

      try {
        // next(ignored) reads only the NullWritable key; mapDocument fetches the document value
        // through getCurrentValue.
        while (reader.next(ignored)) {
          // A heartbeat is requested for each document and cancelled in finally, so a slow write
          // keeps the task reporting, and a failing document still ends its heartbeat.
          m_heartBeater.needHeartBeat();

          try {
            mapDocument(context, reader);
          } finally {
            m_heartBeater.cancelHeartBeat();
          }
        }
      } catch (XQueryException ex) {
        // Errors from error recovery leave map as IOException, one of the checked exceptions
        // Mapper.map declares.
        throw new IOException(ex);
      } finally {
        // The reader is closed even on failure, and a close error does not replace the original
        // one.
        IOTools.closeQuietly(reader);
      }
    }

    private void mapDocument(Mapper.Context context, SequenceFile.Reader reader) 
      throws IOException, InterruptedException, XQueryException {
      // The value is read into the one reused writable; this reuse works because context.write
      // serializes the pair before the next record is read.
      reader.getCurrentValue(m_docWritable);

      Object id = m_docWritable.getSolrInputDocument().getFieldValue(m_idFieldName);

      // A document with no value in the unique key field cannot be keyed, so it goes to error
      // recovery with SOLR0001. If that call returns without throwing, the document is dropped.
      if (id == null) {
        m_errorRecovery.trySkip(
          OXHException.SOLR0001.create(m_config.getSourceLocation(), m_idFieldName));
        return;
      }
      // The key is the id's string form; an id field holding 42 gives the key "42".
      m_idWritable.set(id.toString());
      context.write(m_idWritable, m_docWritable);
    }

    private Configuration m_hadoopConfig;
    private OXHConfiguration m_config;
    private String m_idFieldName;
    private Text m_idWritable;
    private SolrInputDocumentWritable m_docWritable;
    private HeartBeater m_heartBeater;
    private MRErrorRecovery m_errorRecovery;
  }
}
