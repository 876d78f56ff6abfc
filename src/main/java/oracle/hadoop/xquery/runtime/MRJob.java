package oracle.hadoop.xquery.runtime;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.exceptions.OXHMessages;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.exceptions.XQuerySystemException;
import oracle.xml.xquery.xdbc.Context;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * The engine-side representation of a Hadoop MapReduce job that is configured by
 * implementations of MRJobConfigurator. submit() and waitForCompletion() may be called
 * separately, so that jobs can run concurrently; run() does both.
 */
public final class MRJob extends MRRunnable {
  private boolean m_submitted;
  private boolean m_completed;
  private boolean m_success;

  public MRJob(final MRMasterContext mrContext, Job job, String jobId, String scratchPathRel,
      final Context dync, final List<URI> classpaths, final List<URI> nativeLibPath,
      XQuerySourceLocation loc) {
    super(mrContext, job, jobId, dync, scratchPathRel, classpaths, nativeLibPath, loc);
  }

  /**
   * The input paths set on the Hadoop job; empty when the input format reads no files.
   */
  @Override
  public Path[] getInputPaths() {
    return FileInputFormat.getInputPaths(m_job);
  }

  /**
   * The output directory set on the Hadoop job, or null when the job writes no files.
   */
  @Override
  public Path getOutputPath() {
    return FileOutputFormat.getOutputPath(m_job);
  }

  @Override
  public void getLogHeader(StringBuilder sb) throws XQueryException {
    sb.append(OXHMessages.get(1, getJobName()));
  }

  @Override
  protected void configure() throws XQueryException {
    super.configure();
    // Appended, so jars given with -libjars stay on the job's class path.
    m_configuration.setLibPath(m_classpath, m_nativeLibPath, true);
  }

  public void run() throws XQueryException, IOException {
    submit();
    waitForCompletion();
  }

  /**
   * Submits the job and returns without waiting. A second call does nothing.
   */
  public void submit() throws XQueryException, IOException {
    if (m_submitted) return;
    configure();
    logSubmit();
    try {
      m_job.submit();
    } catch (InterruptedException e) {
      throw XQuerySystemException.RT_INTERRUPT.create(m_sourceLoc, e);
    } catch (ClassNotFoundException e) {
      throw OXHException.OXH0010.create(e, e.getMessage());
    }
    m_submitted = true;
  }

  /**
   * Blocks until the job is done, submitting it first if needed. The counters are recorded
   * when the query skips errors, then the paths registered for deletion on completion are
   * removed. A failed job gives OXH0003 with the job name and the Hadoop job id, on this and
   * on every later call.
   */
  public void waitForCompletion() throws XQueryException, IOException {
    if (!m_completed) {
      submit();
      try {
        m_success = m_job.waitForCompletion(m_mrContext.getLogger().isInfoEnabled());
      } catch (InterruptedException e) {
        throw XQuerySystemException.RT_INTERRUPT.create(m_sourceLoc, e);
      } catch (ClassNotFoundException e) {
        throw OXHException.OXH0010.create(e, e.getMessage());
      }
      m_completed = true;

      try {
        // Recorded for every finished job, so the master can sum the skipped errors.
        if (m_mrContext.needCounters()) {
          Counters counters = m_job.getCounters();
          m_mrContext.addCounters(getId(), counters != null ? counters : new Counters());
        }
      } finally {
        cleanup(m_success);
      }
    }

    if (!m_success) {
      throw OXHException.OXH0003.create(m_sourceLoc, getJobName(), String.valueOf(m_job.getJobID()));
    }
  }
}
