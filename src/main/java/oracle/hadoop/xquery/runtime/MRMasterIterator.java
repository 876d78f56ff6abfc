/*
 * Runs one MapReduce job for the query and then either passes it on to a later job or finishes and
 * commits its output. fetchNext peeks the first input's meta token to choose how the job reads its
 * data. A source configurator must arrive alone, while parent MRJob tokens supply their output
 * paths as intermediate input. It then builds the map and output configurators, a worker class
 * path, and the Hadoop job settings, and submits the job. With no final output it returns a meta
 * token that wraps the job; otherwise it waits, runs the JOB, TOOL and INTERNAL commit operations
 * in that order, logs skipped-error counters and returns null.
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

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHDataFormat.CommitInternalSerializerFactory;
import oracle.hadoop.xquery.adapter.OXHDataFormat.CommitJobSerializerFactory;
import oracle.hadoop.xquery.adapter.OXHDataFormat.CommitKind;
import oracle.hadoop.xquery.adapter.OXHDataFormat.CommitToolSerializerFactory;
import oracle.hadoop.xquery.adapter.OXHDataFormat.SerializerFactory;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.cli.OXHLibConfiguration;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.exceptions.OXHMessages;
import oracle.hadoop.xquery.operators.OXHImplementationDetails;
import oracle.hadoop.xquery.runtime.MRJobConfigurator.MRInputIntermediate;
import oracle.hadoop.xquery.runtime.MRJobConfigurator.MRInputSource;
import oracle.hadoop.xquery.runtime.MRJobConfigurator.MROutputFinal;
import oracle.hadoop.xquery.runtime.MRJobConfigurator.MROutputIntermediate;
import oracle.hadoop.xquery.runtime.MRWorker.MRCombinerImpl;
import oracle.hadoop.xquery.runtime.MRWorker.MRMapperImpl;
import oracle.hadoop.xquery.runtime.MRWorker.MRReducerImpl;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.iterators.GenericIterator;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.tokens.BasicExtendedTokenFactory;
import oracle.xml.xquery.tokens.MetaToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.types.XQueryUpdateType;
import oracle.xml.xquery.util.CollectionTools;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;
import oracle.xml.xquery.xdbc.util.XQueryLogger;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.CounterGroup;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Job;

public final class MRMasterIterator
  extends GenericIterator
{
  /**
   * One iterator per job input; each must yield exactly one meta token, either a source
   * configurator (first input only) or a parent MRJob.
   */
  private final TokenIterator[]       m_inputs;
  /**
   * Kind of final output written by the map side, used only when the job has no reduce phase.
   */
  private final XQueryUpdateType      m_mapUpdateType;
  /**
   * A non-null value marks that the job has a reduce phase (see hasReduce) and is then the final
   * output kind.
   */
  private final XQueryUpdateType      m_reduceUpdateType;
  /**
   * Written to the job configuration only when the job reduces, together with m_reduceFDCount.
   */
  private final int                   m_reduceKeyCount;
  private final int                   m_reduceFDCount;
  /**
   * Takes effect only with a reduce phase, where it installs MRCombinerImpl.
   */
  private final boolean               m_hasCombine;
  /**
   * Stored in the job configuration as the query expression id for the worker tasks.
   */
  private final int[]                 m_exprId;
  /**
   * Operators whose data formats add entries to the worker class path; read as a Set of Operator
   * in getMainJobFormatAndMethodNames.
   */
  private Set                         m_childOperators;

  //
  // constructor
  //

  public MRMasterIterator(
          Context context,
          Context staticContext,
          TokenIterator[] inputs,
          XQueryUpdateType mapUpdateType,
          XQueryUpdateType reduceUpdateType,
          int reduceKeyCount,
          int reduceFDCount,
          boolean hasCombine,
          int[] exprId,
          Set childOperators)
  {
    super(context, staticContext);
    m_inputs = inputs;
    m_mapUpdateType = mapUpdateType;
    m_reduceUpdateType = reduceUpdateType;
    m_reduceKeyCount = reduceKeyCount;
    m_reduceFDCount = reduceFDCount;
    m_hasCombine = hasCombine;
    m_exprId = exprId;
    m_childOperators = childOperators;
  }

  public void open()
    throws XQueryException
  {
    super.open();
    // Inputs are opened here so that fetchNext can peek and consume their meta tokens.
    for (TokenIterator iter : m_inputs)
    {
      iter.open();
    }
  }

  public void close()
    throws XQueryException
  {
    for (TokenIterator iter : m_inputs)
    {
      iter.close();
    }
    super.close();
  }

  public TokenIterator clone(CloningContext cloneContext)
    throws CloneNotSupportedException
  {
    // Each input is cloned through cloneContext, so an input shared with other iterators maps to
    // the same clone; exprId and childOperators are passed as the same references.
    final int count = m_inputs.length;
    TokenIterator[] inputs = new TokenIterator[count];
    for (int i = 0; i < count; i++)
    {
      inputs[i] = cloneContext.getCloneFor(m_inputs[i]);
    }
    final MRMasterIterator ret = new MRMasterIterator(
      cloneContext.getContext(), m_staticContext,
      inputs,
      m_mapUpdateType, m_reduceUpdateType,
      m_reduceKeyCount, m_reduceFDCount, m_hasCombine,
      m_exprId, m_childOperators);
    ret.setTokenFactory(cloneContext.getCloneFor(m_tokenFactory));
    ret.setFrom(this);
    return ret;
  }

  //
  // internals
  //

  protected Token fetchNext()
    throws XQueryException
  {
    markGenericDone();

    // Only the first input is peeked; its meta kind alone chooses the branch below, and that
    // branch then consumes it.
    final MetaToken nextInput = (MetaToken)m_inputs[0].peekNext();
    if(nextInput == null)
      throw new NullPointerException();
 
    final int numInputs = m_inputs.length;
    final MRJobConfigurator mapConf;
    List<MRJob> parents = Collections.emptyList();

    //
    // if the first MRJobInput is MRInputSource,
    // then use the input to initialize the MR job  
    //
    final Object nextInputType = nextInput.getMetaKind();
    // Source case: the first input must hold exactly one token and be the only input, or an
    // IllegalStateException is thrown, with the input count in the second case.
    if(nextInputType == MRInputSource.class)
    {
      mapConf = (MRInputSource)nextInput.getMetaData();
      m_inputs[0].next();
      if(m_inputs[0].hasNext())
        throw new IllegalStateException();
      if(numInputs > 1)
        throw new IllegalStateException(String.valueOf(numInputs));    
    }
    else if(nextInputType == MRJob.class)
    {
      //
      // collect the input jobs and their output paths
      //
      final Path[] parentOutputs = new Path[numInputs];
      parents = new ArrayList<MRJob>();
      // Each input must hold exactly one MRJob token, and the index of an input with extra tokens
      // goes into the exception; with two parent jobs, parentOutputs gets two paths that
      // MRInputIntermediate reads.
      for (int i = 0; i < numInputs; i++)
      {
        final TokenIterator iter = m_inputs[i];
        final MetaToken nextMRJobInput = (MetaToken)iter.next();
        if (iter.hasNext())
          throw new IllegalStateException(String.valueOf(i));
        final MRJob job = (MRJob)nextMRJobInput.getMetaData();
        parents.add(job);
        parentOutputs[i] = job.getOutputPath();
      }    
      //
      // initialize the MR-job to read the outputs of the inputs
      //
      mapConf = new MRInputIntermediate(parentOutputs);
    }
    else
      throw new IllegalStateException(String.valueOf(nextInputType));    

    final XQueryUpdateType outputType;
    // The job's output kind comes from the reduce side when it reduces, otherwise from the map
    // side.
    if (hasReduce())
    {
      outputType = m_reduceUpdateType;
    }
    else
    {
      outputType = m_mapUpdateType;
    }

    // NONE means the output is intermediate and is read by a later job through the MRJob token
    // returned below.
    final boolean hasFinalOutput = outputType != XQueryUpdateType.NONE;
       
    final MRMasterContext context = getMRContext();
    final OXHConfiguration oxhConf = context.getOXHContext().getConfiguration();
    final boolean isMRConcurrent  = oxhConf.isMapReduceConcurrent();
    
    final MRJobConfigurator reduceConf;
    final Map<String, OXHImplementationDetails> outputSpecs;
    
    if (hasFinalOutput)
    {
      // Only final output has outputSpecs: output name mapped to its implementation details, which
      // createCommitOperations uses after the job ends.
      MROutputFinal outputConf = new MROutputFinal(context, outputType);
      reduceConf = outputConf;
      outputSpecs = outputConf.getOutputs();
    }
    else
    {
      reduceConf = MROutputIntermediate.create();
      outputSpecs = Collections.emptyMap();
    }
      
    try
    {
      // The worker class path covers the formats and methods of the map input, the output
      // configurator and all child operators.
      final Set<List<String>> formatAndMethodNames = getMainJobFormatAndMethodNames(mapConf, reduceConf);
      final List classPath = context.getLibConfiguration().getClassPath("worker", formatAndMethodNames, true);
        
      final MRJob job = context.createMapReduceJob(m_context, classPath, m_sourceLoc);
      // Map-side input is configured first, then the output side, then configureMainJob sets the
      // mapper, reducer and query values.
      mapConf.configure(job);
      reduceConf.configure(job);
      configureMainJob(job);
           
      // In concurrent mode a job is submitted only after every parent finishes. In serial mode
      // each parent already waited before returning its token.
      if (isMRConcurrent)
      {
        for(MRJob parent : parents)
          parent.waitForCompletion();
      }
      job.submit();
      
      if (!isMRConcurrent)
      {
        job.waitForCompletion();
      }
      
      // The returned token has meta kind MRJob.class, which the MRJob branch of a downstream
      // iterator consumes.
      if (!hasFinalOutput)
      {
        //
        // Return next MR job
        //
        return BasicExtendedTokenFactory.INSTANCE.createMetaToken(MRJob.class, job);
      }
      
      // The final job must finish before commit operations glob and read its output files.
      if (isMRConcurrent)
      {
        job.waitForCompletion();
      }
      
      //
      // Execute commit-job operations
      //
      List<OXHRunnable> commitJobOps = createCommitOperations(job, outputSpecs, CommitKind.JOB);
      // Commit sub-jobs run one at a time in serial mode; in concurrent mode all are submitted
      // first and then awaited. The MRJob cast holds because JOB-kind operations are created as
      // MRJob instances.
      if (!commitJobOps.isEmpty())
      {
        for (OXHRunnable op : commitJobOps)
        {
          ((MRJob)op).submit();
          if (!isMRConcurrent)
          {
            ((MRJob)op).waitForCompletion();
          }
        }
        if (isMRConcurrent)
        {
          for (OXHRunnable op : commitJobOps)
          {
            ((MRJob)op).waitForCompletion();
          }
        }
      }
      //
      // Execute commit-tool operations
      //
      for (OXHRunnable op : createCommitOperations(job, outputSpecs, CommitKind.TOOL))
      {
        // Tool and then internal commit operations run synchronously, after every commit sub-job
        // has completed.
        op.run();
      }
      //
      // Execute commit-internal operations
      //
      for (OXHRunnable op : createCommitOperations(job, outputSpecs, CommitKind.INTERNAL))
      {
        op.run();
      }      
      //
      // Log skipped errors
      //
      logSkippedErrors(context, oxhConf);
    }
    catch (IOException e)
    {
      // I/O failures from the class path, job submission or file globbing are rethrown as OXH0010.
      throw OXHException.OXH0010.create(e, e.getMessage());
    }
    // After final output the iterator produces no token.
    return null;      
  }

  /**
   * Creates commit runnables for specified map reduce job. A commit runnable
   * can be either a sub-job, a tool, or a custom oxhrunnable.
   * 
   * @param job Map reduce job
   * @param outputSpecs Job outputs
   * @param commitKind Kind of commit operation (job, tool, internal)
   * @return List of commit runnables
   */
  @SuppressWarnings("unchecked")
  private List<OXHRunnable> createCommitOperations(
    MRJob job,
    Map<String, OXHImplementationDetails> outputSpecs,
    CommitKind commitKind)
    throws IOException, XQueryException
  {
    final MRMasterContext context = getMRContext();
    // The list stays the shared empty list until the first matching output, and is replaced by an
    // ArrayList just before the first add.
    List<OXHRunnable> commitOps = Collections.emptyList();

    final Job hadoopJob = job.getHadoopJob();
    for (Map.Entry<String, ?> entry : outputSpecs.entrySet())
    {
      final String output = entry.getKey();
      final OXHImplementationDetails details;
      details = (OXHImplementationDetails)entry.getValue();

      final OXHParameters oxhParams = details.getParameters();

      final OXHDataFormat oxhFormat = details.getFormat();

      final SerializerFactory serDeFactory;
      serDeFactory = (SerializerFactory) details.getSerDeFactory();
      // Each output is handled by exactly one of the three calls in fetchNext, the one matching
      // its serializer's commit kind.
      if (serDeFactory.getCommitKind(oxhParams) != commitKind)
      {
        continue;
      }
      final OXHLibConfiguration libConf = context.getLibConfiguration();

      final String name = oxhFormat.getName();
      final String method = oxhParams.getMethod();
      final Set<List<String>> formatAndMethodNames;
      formatAndMethodNames = Collections.singleton(CollectionTools.newList(name, method));

      final List classPath;
      classPath = libConf.getClassPath("loader", formatAndMethodNames, true);

      final Path jobOutputPath = job.getOutputPath();
      // The glob matches every entry under the job output path whose name starts with the output
      // name; for output "out" it matches "out" and "out-r-00000".
      final Path outputDirGlob = new Path(jobOutputPath, output + "*");
      final Path[] outputParts;
      final FileSystem fs = jobOutputPath.getFileSystem(hadoopJob.getConfiguration());

      outputParts = getPath(fs.globStatus(outputDirGlob));

      final OXHRunnable commitOp;
      // Each commit kind casts the serializer factory to its own subtype; a factory reporting a
      // kind must implement that kind's interface.
      switch (commitKind)
      {
        case JOB:
        {
          final CommitJobSerializerFactory factory;
          factory = (CommitJobSerializerFactory) serDeFactory;

          // Commit sub-jobs get the loader class path for this format and method, not the worker
          // class path of the main job.
          final MRJob subJob = context.createMapReduceJob(m_context, classPath, m_sourceLoc);
          factory.createCommitJobConfigurator(oxhParams, outputParts).configure(subJob);
          commitOp = subJob;
        }
        break;
        case TOOL:
        {
          final CommitToolSerializerFactory factory;
          factory = (CommitToolSerializerFactory) serDeFactory;

          final List nativeLibPath;
          // Only tool commits also need the loader native library path.
          nativeLibPath = libConf.getNativeLibPath("loader", formatAndMethodNames, true);

          final MRTool tool = context.createMapReduceTool(m_context, classPath, nativeLibPath, m_sourceLoc);
          factory.createCommitToolConfigurator(oxhParams, jobOutputPath, outputParts).configure(tool);
          commitOp = tool;
        }
        break;
        case INTERNAL:
        {
          final CommitInternalSerializerFactory factory;
          factory = (CommitInternalSerializerFactory) serDeFactory;

          commitOp = factory.createCommitRunnable(oxhParams, jobOutputPath, outputParts, context, m_context, m_sourceLoc);
        }
        break;
        default:
        {
          throw new IllegalStateException(String.valueOf(commitKind));
        }
      }
      // The matched output parts are registered for deletion once this commit operation completes.
      commitOp.setDeleteOnCompletion(outputParts);
      if (commitOps.isEmpty())
      {
        commitOps = new ArrayList<OXHRunnable>();
      }
      commitOps.add(commitOp);
    }
    return commitOps;
  }

  /**
   * Logs information about number of skipped errors.
   * @param context MRIterator context
   * @param oxhConf OXH configuration
   */
  private void logSkippedErrors(MRMasterContext context,
                                OXHConfiguration oxhConf)
  {
    // Nothing is logged unless skip-errors is on and error-level logging is enabled.
    if (!oxhConf.isSkipErrors()) return;
    
    final XQueryLogger log = context.getLogger();
    if (!log.isErrorEnabled()) return;
    
    long totalSkippedErrors = 0;
    Map<String, Counters> counters = context.getCounters();
    
    // <error name, error count>
    Map<String, Long> skippedErrors = new HashMap<String, Long>();
    
    // Counters in the skipped-errors group are summed across every recorded job; if job A has X=2
    // and job B has X=3, the detail map holds X=5 and the total is 5.
    for (Map.Entry<String, Counters> mrStats : counters.entrySet())
    {
      Counters cnts = mrStats.getValue();
      CounterGroup grp = cnts.getGroup(MRErrorRecovery.SKIPPED_ERRORS_GROUP_NAME);

      for (Counter cnt : grp)
      {
        String cntName = cnt.getName();
        long cntValue = cnt.getValue();
        
        totalSkippedErrors += cntValue;
        
        if (skippedErrors.containsKey(cntName))
        {
          cntValue += skippedErrors.get(cntName);
        }
        skippedErrors.put(cntName, cntValue);
      }
    }
    
    // A zero total logs message 4 at info level; otherwise message 5 goes to the error log with
    // the total.
    if (totalSkippedErrors == 0)
    {
      // log at info level if no errors have been skipped
      if (log.isInfoEnabled())
      {
        log.info(OXHMessages.get(4));
      }
    }
    else
    {
      // log at error level about skipped errors
      log.error(OXHMessages.get(
        5,
        totalSkippedErrors));
      
      // log counter details (if enabled)
      if (oxhConf.useCounters())
      {
        // Detail lines list each error name and its merged count as "    * name=count", in HashMap
        // order.
        StringBuilder sb = new StringBuilder();
        sb.append(OXHMessages.get(
          6,
          totalSkippedErrors)).append("\n");
          
        for (Map.Entry<String, Long> err :
             skippedErrors.entrySet())
        {
          String errName = err.getKey();
          Long errCnt = err.getValue();
          sb.append("    * ").append(errName)
            .append("=").append(errCnt)
            .append("\n");
        }
        
        log.error(sb.toString());
      }
    }
  }
  
  private MRMasterContext getMRContext()
  {
    return (MRMasterContext)m_context.getProductExtension();
  }
  
  private Path[] getPath(FileStatus[] statuses)
  {
    int len = statuses.length;
    Path[] result = new Path[len];
    for (int i = 0; i < len; i++)
    {
      result[i] = statuses[i].getPath();
    }
    return result;
  }
  
  /**
   * Collects (format name, method) pairs; the Set removes duplicates across configurators and
   * operators.
   */
  private Set<List<String>> getMainJobFormatAndMethodNames(MRJobConfigurator mapConf,
                                                           MRJobConfigurator reduceConf)
  {
    Set<List<String>> formatAndMethodNames = new HashSet<List<String>>();
    mapConf.getFormatNamesAndMethods(formatAndMethodNames);
    reduceConf.getFormatNamesAndMethods(formatAndMethodNames);
    for (Operator op : (Set<Operator>) m_childOperators)
    {
      OXHImplementationDetails details;
      details = OXHImplementationDetails.get(op);
      
      OXHDataFormat fmt;
      String methodName;
      // Operators without implementation details fall back to a format found by namespace URI,
      // with a null method; operators matching no format add nothing.
      if (details != null)
      {
        fmt = details.getFormat();
        methodName = details.getParameters().getMethod();
      }
      else
      {
        fmt = OXHDataFormat.findByNamespace(op.getName().getURI());
        methodName = null;
      }
      if (fmt != null)
      {
        formatAndMethodNames.add(CollectionTools.newList(fmt.getName(), methodName));
      }
    }
    return formatAndMethodNames;
  }
  
  private void configureMainJob(MRJob job)
    throws XQueryException
  {
    final boolean hasReduce = hasReduce();

    final OXHConfiguration conf = job.getConfiguration();
    conf.setQueryExpressionId(m_exprId);
    // The query's current time and time zone go into the job configuration for the worker tasks.
    conf.setQueryTimestamp(m_context.getCurrentTime());
    conf.setQueryTimeZone(m_context.getTimeZone());
    conf.setJobHasReduce(hasReduce);

    final Job hadoopJob = job.getHadoopJob();

    //
    // Map
    //
    hadoopJob.setMapperClass(MRMapperImpl.class);

    //
    // Reduce
    //
    if (hasReduce)
    {
      // The map output key is KeyWritable, and the same comparator is used for sorting and
      // grouping. Keys that compare equal therefore meet in one reduce call.
      hadoopJob.setMapOutputKeyClass(MRMap2ReduceWriter.KeyWritable.class);
      hadoopJob.setMapOutputValueClass(BytesWritable.class);
      hadoopJob.setGroupingComparatorClass(MRMap2ReduceWriter.KeyWritable.ComparatorImpl.class);
      hadoopJob.setSortComparatorClass(MRMap2ReduceWriter.KeyWritable.ComparatorImpl.class);
      hadoopJob.setReducerClass(MRReducerImpl.class);
      conf.setJobReduceKeyCount(m_reduceKeyCount);
      conf.setJobReduceFDCount(m_reduceFDCount);

      if (m_hasCombine)
      {
        hadoopJob.setCombinerClass(MRCombinerImpl.class);
      }
    }
    else
    {
      // Zero reduce tasks make the job map-only in Hadoop, so the mapper output is the job output.
      hadoopJob.setNumReduceTasks(0);
    }
  }
  
  private boolean hasReduce()
  {
    // Only the reduce update type decides whether a reduce phase exists.
    return m_reduceUpdateType != null;
  }
  
}
