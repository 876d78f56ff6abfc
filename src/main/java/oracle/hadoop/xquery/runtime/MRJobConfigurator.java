/*
 * Builds the input and output side of Hadoop map/reduce jobs for compiled XQuery plans. Each
 * configurator is handed an MRJob and writes two kinds of settings: the Hadoop Job settings
 * (formats, paths, key/value classes) and the OXH configuration entries the runtime reads. Source
 * configurators point a job at a data format's InputFormat. Intermediate configurators chain jobs
 * through SequenceFiles in scratch paths that are scheduled for deletion. The final configurator
 * gathers every PUT output of the query under a unique name. getFormatNamesAndMethods collects the
 * (format, method) pairs a job uses, and intermediate stages add none.
 */
package oracle.hadoop.xquery.runtime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHFileParameters;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.operators.OXHImplementationDetails;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.types.XQueryUpdateType;
import oracle.xml.xquery.util.CollectionTools;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;

/**
 * Abstract base class for classes that configure the Map/Reduce input and
 * output sources for a job.
 */
public abstract class MRJobConfigurator extends MRRunnableConfigurator {

  /**
   * Configures a map/reduce job with appropriate inputs and outputs.
   *
   * @param mrJob
   * @throws XQueryException
   * @throws IOException
   */
  public abstract void configure(MRJob mrJob) throws XQueryException, IOException;


  /**
   * Adds a list of {[format name], [method]} for each format handled by this
   * configurator.
   *
   * @param formatNamesAndMethods
   */
  public abstract void getFormatNamesAndMethods(Set<List<String>> formatNamesAndMethods);


  /**
   * Sets the job output path to a scratch directory and marks it for deletion
   * on query completion.
   *
   * @param mrJob
   */
  protected final void setOutputPathScratch(MRJob mrJob) throws XQueryException, IOException {
    // The scratch directory is set first and then read back, so the relative scratch path is
    // resolved against the value Hadoop stored. The final path is registered for deletion when the
    // whole query completes, not only this job.
    Job job = mrJob.getHadoopJob();
    FileOutputFormat.setOutputPath(job, mrJob.getConfiguration().getScratchDir());

    Path outDir = FileOutputFormat.getOutputPath(job);
    Path scratchPath = new Path(outDir, mrJob.getScratchPathRel());
    FileOutputFormat.setOutputPath(job, scratchPath);

    mrJob.setDeleteOnQueryCompletion(scratchPath);
  }


  /**
   * Defines the input source of a map/reduce job.
   *
   * @param <K> the key class
   * @param <V> the value class
   */
  public static abstract class MRInputSource<K, V> extends MRJobConfigurator {

    /**
     * Resolved once from the operator; it supplies the format, operator id and parameters used by
     * both configure and getFormatNamesAndMethods.
     */
    private final OXHImplementationDetails m_implDetails;
    private final Class<? extends InputFormat<K, V>> m_inputFormatClass;


    protected MRInputSource(Operator operator, Class<? extends InputFormat<K, V>> inputFormatClass) {
      m_implDetails = OXHImplementationDetails.get(operator);
      m_inputFormatClass = inputFormatClass;
    }


    /**
     * Configures Mapper or Reducer input.
     *
     * @param mrJob
     */
    @Override
    public void configure(MRJob mrJob) throws XQueryException, IOException {
      OXHConfiguration conf = mrJob.getConfiguration();

      conf.setSourceFormat(m_implDetails.getFormat());
      conf.setSourceOperatorId(m_implDetails.getOperatorId());

      Job job = mrJob.getHadoopJob();

      job.setInputFormatClass(m_inputFormatClass);
    }


    @Override
    public void getFormatNamesAndMethods(Set<List<String>> formatNamesAndMethods) {
      // Adds one pair, [format name, parameter method]. Duplicates collapse because the target is
      // a Set of lists, and lists compare by content.
      List<String> formatNameAndMethod =
              CollectionTools.newList(
                      m_implDetails.getFormat().getName(),
                      m_implDetails.getParameters().getMethod());

      formatNamesAndMethods.add(formatNameAndMethod);
    }
  }

  /**
   * Defines the intermediate input to a map/reduce job.
   */
  public final static class MRInputIntermediate extends MRJobConfigurator {

    /**
     * Indexed by input group id; a null entry keeps its group slot but adds no file path.
     */
    private final Path[] m_inputPaths;


    /**
     * Constructs a new configurator instance.
     *
     * @param inputPaths the optional list of input paths for this intermediate
     */
    public MRInputIntermediate(Path[] inputPaths) {
      m_inputPaths = inputPaths;
    }


    /**
     * Configures Mapper or Reducer input.
     *
     * @param mrJob
     */
    @Override
    public void configure(MRJob mrJob) throws XQueryException, IOException {
      Job job = mrJob.getHadoopJob();
      // Intermediate data is read back as SequenceFiles, the format MROutputIntermediate writes.
      job.setInputFormatClass(SequenceFileInputFormat.class);
      setInputPaths(mrJob);
    }


    private void setInputPaths(MRJob mrJob) throws XQueryException, IOException {
      Job job = mrJob.getHadoopJob();
      OXHConfiguration conf = mrJob.getConfiguration();

      int numInputGroup = m_inputPaths.length;
      List<Path> inputPaths = new ArrayList<Path>(numInputGroup);

      // Every group id is recorded, including null ones, so ids stay positional; only non-null
      // paths reach FileInputFormat. For example, [a, null, b] records groups 0, 1 and 2 but sets
      // the job inputs to [a, b].
      for (int groupId = 0; groupId < numInputGroup; ++groupId) {
        Path inputPath = m_inputPaths[groupId];
        conf.setInputGroup(groupId, inputPath);

        if (inputPath != null) {
          inputPaths.add(inputPath);
        }
      }

      Path[] inputPathsArray = inputPaths.toArray(new Path[inputPaths.size()]);
      FileInputFormat.setInputPaths(job, inputPathsArray);

      // the intermediate inputs must be deleted after the job has completed
      mrJob.setDeleteOnCompletion(inputPathsArray);
    }


    @Override
    public void getFormatNamesAndMethods(Set<List<String>> formatNamesAndMethods) {
    }
  }

  /**
   * Defines the intermediate output from a map/reduce job.
   */
  public final static class MROutputIntermediate extends MRJobConfigurator {

    /**
     * Holds no state, so one shared instance obtained through create() serves every job.
     */
    private final static MROutputIntermediate INSTANCE = new MROutputIntermediate();


    private MROutputIntermediate() {
    }


    @Override
    public void configure(MRJob mrJob) throws XQueryException, IOException {
      Job job = mrJob.getHadoopJob();
      // Intermediate records are NullWritable keys with BytesWritable payloads in SequenceFiles,
      // written under a scratch path that is removed when the query completes.
      job.setOutputFormatClass(SequenceFileOutputFormat.class);
      job.setOutputKeyClass(NullWritable.class);
      job.setOutputValueClass(BytesWritable.class);

      setOutputPathScratch(mrJob);
    }


    @Override
    public void getFormatNamesAndMethods(Set<List<String>> formatNamesAndMethods) {
    }


    public static MROutputIntermediate create() {
      return INSTANCE;
    }
  }


  /**
   * Defines the final PUT output of a map/reduce job. May have multiple
   * outputs.
   */
  public static class MROutputFinal extends MRJobConfigurator {

    /**
     * Maps operator id to output name, only for outputs whose name was generated or defaulted; it
     * stays the immutable empty map when there are none.
     */
    private final Map<String, String> m_namedOutputOperatorMap;
    /**
     * Maps output name to implementation details; it is a TreeMap, so getOutputs iterates in name
     * order.
     */
    private final Map<String, OXHImplementationDetails> m_namedOutput;
    private final Set<List<String>> m_formatNamesAndMethods;
    /**
     * Set only when at least one NONE-commit file output exists; otherwise null, which makes
     * configure fall back to a scratch path.
     */
    private final Path m_outputDir;


    /**
     * Constructs a configurator instance for the outputs of the given update
     * type.
     *
     * @param context the query context
     * @param updateType OXH update extension
     * @throws oracle.xml.xquery.exceptions.XQueryException
     */
    public MROutputFinal(MRMasterContext context, XQueryUpdateType updateType)
            throws XQueryException {

      // Only PUT update types or their subtypes are accepted; any other type throws
      // IllegalArgumentException.
      if (!updateType.isSubtypeOf(XQueryUpdateType.PUT)) {
        throw new IllegalArgumentException(updateType.toString());
      }

      boolean isFileOutput = false;
      Set<List<String>> formatNamesAndMethods = new HashSet<List<String>>();

      Map<String, OXHImplementationDetails> namedOutput =
              new TreeMap<String, OXHImplementationDetails>();

      // Collections.emptyMap is immutable, so each branch below swaps in a HashMap before its
      // first put.
      Map<String, String> namedOutputOperatorMap = Collections.emptyMap();

      // A single counter shared by JOB, TOOL and INTERNAL outputs, incremented on each use, so
      // every generated name gets a distinct number.
      int internalOutputId = 0;

      for (OXHImplementationDetails details : (Set<OXHImplementationDetails>) updateType.getExtension()) {
        OXHDataFormat format = details.getFormat();
        OXHParameters params = details.getParameters();

        {
          // Recorded before the commit-kind switch, so NONE outputs that the continue below skips
          // still contribute their format and method.
          List<String> formatNameAndMethod =
                  CollectionTools.newList(
                          format.getName(),
                          params.getMethod());

          formatNamesAndMethods.add(formatNameAndMethod);
        }

        OXHDataFormat.SerializerFactory factory = (OXHDataFormat.SerializerFactory) details.getSerDeFactory();
        OXHDataFormat.CommitKind commitKind = factory.getCommitKind(params);

        // JOB, TOOL and INTERNAL fall through to one branch, where each gets a generated name and
        // an operator mapping. NONE outputs with file parameters keep their own name or the
        // default one and mark the job as writing files; other NONE outputs are skipped.
        switch (commitKind) {
          case JOB:
          case TOOL:

          case INTERNAL:
            String internalOutputName = generateUniqueOutputName(details, internalOutputId++, namedOutput);

            namedOutput.put(internalOutputName, details);

            if (namedOutputOperatorMap.isEmpty()) {
              namedOutputOperatorMap = new HashMap<String, String>();
            }
            namedOutputOperatorMap.put(details.getOperatorId(), internalOutputName);

            break;

          case NONE:
            if (!(params instanceof OXHFileParameters)) {
              continue;
            }
            OXHFileParameters fileParams = (OXHFileParameters) params;

            String outputName = fileParams.getOutputName();
            // Only defaulted names are mapped by operator id; explicitly named outputs are left
            // out of the operator map.
            if (outputName == null) {
              // set a default name
              outputName = OXHFileOutputFormat.PUBLIC_PART;

              if (namedOutputOperatorMap.isEmpty()) {
                namedOutputOperatorMap = new HashMap<String, String>();
              }
              namedOutputOperatorMap.put(details.getOperatorId(), outputName);
            }

            // Two file outputs with the same name are rejected, including two that both default to
            // part.
            if (namedOutput.containsKey(outputName)) {
              throw OXHException.OXH0012.create(outputName);
            }
            namedOutput.put(outputName, details);
            isFileOutput = true;
            break;

          default:
            throw new IllegalStateException(String.valueOf(commitKind));
        }
      }

      // Read from the configuration only when a file output needs it.
      Path outputDir = isFileOutput
              ? context.getOXHContext().getConfiguration().getOutputDir()
              : null;

      m_formatNamesAndMethods = formatNamesAndMethods;
      m_namedOutput = namedOutput;
      m_namedOutputOperatorMap = namedOutputOperatorMap;
      m_outputDir = outputDir;
    }

    /**
     * Builds the internal prefix, then the id, then "x", then the operator's local name reduced to
     * allowed characters. It then repeats the last character until the name is unused. For
     * example, id 3 and name "put" give prefix3xput, or prefix3xputt if that is already taken; an
     * empty mangled name repeats the x.
     */
    private String generateUniqueOutputName(OXHImplementationDetails details, int outputId, Map<String, OXHImplementationDetails> namedOutput) {
      StringBuilder sb = new StringBuilder(64);
      sb.append(OXHImplementationDetails.OXH_INTERNAL_PREFIX).append(outputId).append("x");
      mangleAsOutputName(details.getOperator().getName().getName(), sb);
      while (namedOutput.containsKey(sb.toString())) {
        sb.append(sb.charAt(sb.length() - 1));
      }
      return sb.toString();
    }


    public Map<String, OXHImplementationDetails> getOutputs() {
      return m_namedOutput;
    }


    @Override
    public void configure(MRJob mrJob) throws XQueryException, IOException {
      OXHConfiguration conf = mrJob.getConfiguration();

      // Marks this job as the last one in the chain. The operator-to-name map is passed on only
      // when some name was generated or defaulted.
      conf.setJobFinal(true);

      if (!m_namedOutputOperatorMap.isEmpty()) {
        conf.setOutputOperatorMap(m_namedOutputOperatorMap);
      }

      Job job = mrJob.getHadoopJob();
      job.setOutputFormatClass(OXHNullOutputFormat.class);

      // The output path is the query output directory when file outputs exist; otherwise it is a
      // scratch path deleted after the query.
      if (m_outputDir != null) {
        FileOutputFormat.setOutputPath(job, m_outputDir);
      } else {
        setOutputPathScratch(mrJob);
      }
    }


    /**
     * Appends only the characters accepted by OXHFileParameters.isOutputNameChar, in order, and
     * drops all others, so the result may be empty.
     */
    public void mangleAsOutputName(String operatorName, StringBuilder out) {
      final int operatorNameLength = operatorName.length();
      for (int i = 0; i < operatorNameLength; ++i) {
        char chr = operatorName.charAt(i);
        if (OXHFileParameters.isOutputNameChar(chr)) {
          out.append(chr);
        }
      }
    }


    @Override
    public void getFormatNamesAndMethods(Set<List<String>> formatNamesAndMethods) {
      formatNamesAndMethods.addAll(m_formatNamesAndMethods);
    }
  }


  /**
   * Widens FileOutputFormat's protected static setOutputName so callers outside a subclass can set
   * the base name of output files. PUBLIC_PART is the name used when a file output gives none.
   */
  public static abstract class OXHFileOutputFormat<K, V> extends FileOutputFormat<K, V> {

    // used when no output name is given
    public static final String PUBLIC_PART = "part";


    public static void public_setOutputName(JobContext job, String name) {
      setOutputName(job, name);
    }
  }
}
