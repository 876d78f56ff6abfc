/*
 * Base for units that run a Hadoop job from the engine side, holding the Job, its id, scratch
 * path, classpath and native-library URIs, and an OXHConfiguration built over the job's
 * configuration. configure records the source location on that configuration, and subclasses
 * extend it. Subclasses supply the input paths, output path and log header, which logSubmit joins
 * into one info-level log line.
 */
package oracle.hadoop.xquery.runtime;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.exceptions.OXHMessages;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.util.XQueryLogger;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;

public abstract class MRRunnable extends OXHRunnable {
  protected final OXHConfiguration m_configuration;
  protected final Job m_job;
  protected final String m_jobId;
  protected final List<URI> m_classpath;
  protected final List<URI> m_nativeLibPath;
  protected final String m_scratchPathRel;

  protected MRRunnable(MRMasterContext mctx, Job j, String id, Context dync, String scratchPathRel,
      List<URI> classpath, List<URI> nativeLibPath, XQuerySourceLocation loc) {
    super(mctx, dync, loc);
    m_job = j;
    m_jobId = id;
    m_scratchPathRel = scratchPathRel;
    m_classpath = classpath;
    m_nativeLibPath = nativeLibPath;
    // Built from the job's configuration, so settings made through it go to the configuration the
    // job uses.
    m_configuration = new OXHConfiguration(m_job.getConfiguration());
  }

  public Job getHadoopJob() {
    return m_job;
  }

  public String getJobName() {
    return m_job.getJobName();
  }

  public String getId() {
    return m_jobId;
  }

  public MRMasterContext getMRContext() {
    return m_mrContext;
  }

  public Context getDynamicContext() {
    return m_dynamicContext;
  }

  public String getScratchPathRel() {
    return m_scratchPathRel;
  }

  public OXHConfiguration getConfiguration() {
    return m_configuration;
  }

  /**
   * Subclasses that override this call it first so the source location is always set.
   */
  protected void configure() throws XQueryException {
    m_configuration.setSourceLocation(m_sourceLoc);
  }

  abstract Path[] getInputPaths();

  abstract Path getOutputPath();

  abstract void getLogHeader(StringBuilder sb) throws XQueryException;

  protected void logSubmit() throws XQueryException {
    XQueryLogger logger = m_mrContext.getLogger();
    // Returns early so no header or path list is built when info logging is off.
    if (!logger.isInfoEnabled()) return;

    StringBuilder sb = new StringBuilder(256);
    getLogHeader(sb);

    Path[] inputs = getInputPaths();
    if (inputs != null && inputs.length > 0) {
      // At most four input paths are listed; with six inputs the first four are printed, followed
      // by " ... 2" and message 14.
      int max = 4;
      List<Path> arg = Arrays.asList(inputs);
      int rem = arg.size() - max;
      if (rem > 0) arg = arg.subList(0, max);
      sb.append(OXHMessages.get(13)).append(arg);
      if (rem > 0) sb.append(" ... ").append(rem).append(OXHMessages.get(14));
    }

    Path output = getOutputPath();
    // A null output path is left out of the log line.
    if (output != null) sb.append(OXHMessages.get(15)).append(output);

    logger.info(sb.toString());
  }
}
