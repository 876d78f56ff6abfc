/*
 * Holds the master-side state for one OXH job that runs MapReduce jobs for data parallel
 * expressions. `createMapReduceRunnable` numbers each new runnable from a per-instance counter. It
 * builds a Hadoop `Job` from a configuration template that is created once and reused. The
 * template carries the query text, the checksum of the optimized plan, and saved parameters for
 * every operator that has implementation details: external functions declared in the main and user
 * library prologs, plus the OXH function module. When error skipping is on, counters are collected
 * per MapReduce job id, and `hasSkippedErrors` scans them for skipped-error records.
 */
package oracle.hadoop.xquery.runtime;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.hadoop.xquery.cli.OXHCli;
import oracle.hadoop.xquery.cli.OXHLibConfiguration;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.operators.OXHImplementationDetails;
import oracle.hadoop.xquery.util.OXHJob;
import oracle.xml.xquery.OXQFunctionMetaData;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.operators.LibraryModule;
import oracle.xml.xquery.operators.MainModule;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.operators.OperatorManager;
import oracle.xml.xquery.operators.UserLibraryModule;
import oracle.xml.xquery.operators.UserProlog;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.util.XQueryLogger;
import oracle.xml.xquery.xdbcimpl.XqueryStatement;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.CounterGroup;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Job;

/**
 * Contains information about a MapReduce Applications that runs
 * a specific data parallel expression.
 */
public final class MRMasterContext
{
  private final OXHJob m_oxhJob; // The OXH job that generated this MapReduce app.
  /**
   * Used as the prefix of each MapReduce job id.
   */
  private final String m_oxhJobId; // == m_oxhJob.getId().toString()
  private final OXHLibConfiguration m_libConfig;

  // Initialized once per OXH query
  private OXHConfiguration m_mrJobConfigTemplate;
  private final String m_mrJobNamePrefix;

  // Counters of the MapReduce jobs, by job id.
  private Map<String,Counters> m_counters;

  // --------------------------------------------
  private int m_mrJobCounter;

  public MRMasterContext( OXHJob mrApplication, OXHLibConfiguration libConfig )
  {
    m_oxhJob = mrApplication;
    m_oxhJobId = m_oxhJob.getId().toString();

    m_libConfig = libConfig;
    // Job names take the form `<namespace prefix>:<query name>#<counter>`.
    m_mrJobNamePrefix = OXHContext.OXH_NAMESPACE.prefix() + ':' +
                        m_oxhJob.getQueryName() + '#';
  }

  // ---------------------------------

  public MRJob createMapReduceJob( Context expr,
                                   List<URI> paths,
                                   XQuerySourceLocation srcLoc ) throws IOException
  {
    // With `isJob` true the result is an `MRJob`, and no cache URIs are passed.
    return (MRJob)createMapReduceRunnable( expr, paths, null, srcLoc, true );
  }

  public MRTool createMapReduceTool( Context expr,
                                     List<URI> paths,
                                     List<URI> caches,
                                     XQuerySourceLocation srcLoc ) throws IOException
  {
    // With `isJob` false the result is an `MRTool`, and the cache URIs are passed through.
    return (MRTool)createMapReduceRunnable( expr, paths, caches, srcLoc, false );
  }

  public MRRunnable createMapReduceRunnable( Context expr,
                                             List<URI> paths,
                                             List<URI> caches,
                                             XQuerySourceLocation srcLoc,
                                             boolean isJob ) throws IOException
  {
    // Post-increment, so the first runnable gets 0 and the second 1. With an OXH job id X they get
    // ids X.0 and X.1 and names ending in #0 and #1.
    int counter = m_mrJobCounter++;
    String jobId = m_oxhJobId + '.' + counter;
    String jobName = m_mrJobNamePrefix + counter;

    // Every runnable starts from the Hadoop configuration of the same cached template.
    Configuration hadoopConf = getMRJobConfigurationTemplate().getHadoopConfiguration();
    Job job = new Job(hadoopConf, jobName);

    if ( isJob )
    {
      // Only the `MRJob` path sets the jar by class, so it uses the jar containing `OXHCli`.
      job.setJarByClass(OXHCli.class);
      return new MRJob(this, job, jobId, jobId, expr, paths, caches, srcLoc);
    }

    return new MRTool( this,
                       job,
                       jobId,
                       jobId,
                       expr,
                       paths,
                       caches,
                       srcLoc );
  }

  // ---------------------------------

  public OXHJob getOXHJob()
  {
    return m_oxhJob;
  }

  public OXHContext getOXHContext()
  {
    return m_oxhJob.getOXHContext();
  }

  public OXHLibConfiguration getLibConfiguration()
  {
    return m_libConfig;
  }

  public XQueryLogger getLogger()
  {
    return m_oxhJob.getOXHContext().getLogger();
  }

  // ---------------------------------

  // ---------------------------------------------------
  // Returns a template job configuration (cached)
  // ---------------------------------------------------

  private OXHConfiguration getMRJobConfigurationTemplate()
  {
    // Built on the first request and reused for all later runnables of this context.
    OXHConfiguration result = m_mrJobConfigTemplate;

    if ( result == null )
    {
      result = createMRJobConfigurationTemplate();
      m_mrJobConfigTemplate = result;
    }

    return result;
  }

  private OXHConfiguration createMRJobConfigurationTemplate()
  {

    XqueryStatement stmt = (XqueryStatement)
      m_oxhJob.getExpression();

    if ( stmt == null )
    {
      // The query must already have a compiled statement before any MapReduce job is created.
      throw new IllegalStateException();
    }

    OXHConfiguration oxhConf = getOXHContext().getConfiguration();

    // A separate OXHConfiguration built on the query's Hadoop configuration
    OXHConfiguration mrConfig =
      new OXHConfiguration( oxhConf.getHadoopConfiguration() );

    mrConfig.setQuery( m_oxhJob.getQuery() );

    MainModule module = stmt.getModule();

    // The plan checksum is taken from the main module's optimized body.
    mrConfig.setQueryPlanChecksum( module.getOptimizedBodyChecksum() );

    // Cache all implementation operator parameters
    {
      Set<Operator> allOperators = extractAllExternalFunctions( module );
      // The set merges the declared external functions with the OXH function module's operators,
      // and an operator found in both is kept only once.
      allOperators.addAll( m_oxhJob.getOXHContext().getOXHFnModule().getOperators() );

      for ( Operator operator : allOperators )
      {
        OXHImplementationDetails impl = OXHImplementationDetails.get(operator);

        // Operators without implementation details get no parameters in the template.
        if ( impl != null )
        {
          Properties params = new Properties();
          // Master-side parameters are written into a `Properties` object and stored under the
          // operator's id.
          impl.getParameters().saveMaster( params );

          mrConfig.setOperatorParameters( impl.getOperatorId(), params );
        }
      }
    }

    return mrConfig;
  }

  private static Set<Operator> extractAllExternalFunctions( MainModule module )
  {
    // A set, so an operator reached from several prologs is recorded once.
    HashSet<Operator> result = new HashSet<Operator>();

    UserProlog prolog = module.getProlog();
    extractAllExternalFunctions( prolog, result );

    Set<LibraryModule> all = prolog.getDependentModules( true );

    for ( LibraryModule m : all )
    {
      // Only user library modules are scanned, because their prologs hold the external function
      // declarations; other module kinds are skipped.
      if ( ! ( m instanceof UserLibraryModule ) ) continue;

      UserLibraryModule ul = (UserLibraryModule)m;

      extractAllExternalFunctions( ul.getProlog(), result );
    }

    return result;
  }

  private static void extractAllExternalFunctions( UserProlog prolog,
                                                   Set<Operator> operators )
  {
    Context context = prolog.getContext();

    OperatorManager om = context.getOperatorManager();

    List<OXQFunctionMetaData> functions = context.getExternalFunctionDecls();

    // When the prolog declares no external functions the list may be null, and nothing is added.
    if ( functions != null )
    {
      for ( OXQFunctionMetaData f : functions )
      {
        // Resolution is by name and arity, e.g. a declaration with two parameter types is looked
        // up as the local operator of arity 2.
        operators.add( om.getLocalOperator(BasicTokenFactory.INSTANCE.createQName( f.getName() ),
                                           f.getParameterTypes().length) );
      }
    }
  }

  // --------------------------------------------------
  // Skipped errors. Counters are collected only when
  // error skipping is enabled.
  // --------------------------------------------------

  public boolean needCounters()
  {
    // Counter collection follows the skip-errors setting; the counter methods below throw
    // `IllegalStateException` when it is off.
    return m_oxhJob.getOXHContext().getConfiguration().isSkipErrors();
  }

  public void addCounters( String jobId, Counters counters )
  {
    if ( ! needCounters() ) throw new IllegalStateException();

    // Created on first use; adding counters again for the same job id replaces the earlier entry.
    if ( m_counters == null )
    {
      m_counters = new HashMap<String,Counters>();
    }

    m_counters.put(jobId, counters);
  }

  public Map<String,Counters> getCounters()
  {
    if ( ! needCounters() ) throw new IllegalStateException();

    // Returns null until some counters have been added.
    return m_counters;
  }

  /**
   * True if at least one job skipped errors.
   */
  public boolean hasSkippedErrors()
  {
    if ( ! needCounters() ) throw new IllegalStateException();

    // No job has reported counters yet, so no skipped errors.
    if ( m_counters == null ) return false;

    for ( Map.Entry<String,Counters> entry : m_counters.entrySet() )
    {
      CounterGroup group;

      group = entry.getValue().getGroup(MRErrorRecovery.SKIPPED_ERRORS_GROUP_NAME);

      // One non-empty skipped-errors group in any job is enough, e.g. with three jobs where only
      // the second skipped records, the scan returns true at the second.
      if ( group.size() != 0 )
      {
        return true;
      }
    }

    return false;
  }
}
