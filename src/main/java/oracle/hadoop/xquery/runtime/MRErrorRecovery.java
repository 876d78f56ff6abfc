package oracle.hadoop.xquery.runtime;

import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.exceptions.OXHMessages;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.xdbc.util.XQueryLogger;

import org.apache.hadoop.mapreduce.TaskInputOutputContext;

/**
 * Decides, inside a task, whether a record error is skipped or stops the task. Skipped errors
 * are counted in the task counters of group SKIPPED_ERRORS_GROUP_NAME, which the master sums
 * over all jobs of the query.
 */
public final class MRErrorRecovery {
  public static final String SKIPPED_ERRORS_GROUP_NAME = "oracle.hadoop.xquery.skipped.errors";

  /** Counter name used for every error when the per-error counters are switched off. */
  private static final String ALL_ERRORS = "errors";

  private OXHConfiguration m_config;
  private TaskInputOutputContext<?, ?, ?, ?> m_taskContext;
  private XQueryLogger m_logger;
  private long m_skipped;

  /**
   * Binds this object to a task and restarts the count of skipped errors.
   */
  public void reset(OXHConfiguration config, TaskInputOutputContext<?, ?, ?, ?> taskContext,
      XQueryLogger logger) {
    m_config = config;
    m_taskContext = taskContext;
    m_logger = logger;
    m_skipped = 0;
  }

  /**
   * Rethrows the error unless errors are skipped. A skipped error is counted and, up to the log
   * threshold, logged. Going past the skip threshold fails with OXH0035.
   */
  public void trySkip(XQueryException e) throws XQueryException {
    if (!m_config.isSkipErrors()) throw e;

    long max = m_config.getSkipErrorsThreshold();
    if (++m_skipped > max) throw OXHException.OXH0035.create(e, max);

    long logMax = m_config.getSkipErrorsLogThreshold();
    if (m_skipped <= logMax && m_logger.isErrorEnabled()) {
      m_logger.error(OXHMessages.get(3, e.getMessage()));
      if (m_skipped == logMax) m_logger.error(OXHMessages.get(7, logMax));
    }

    // The vendor code is the error code when the exception carries one.
    String name = e.getVendorCode();
    if (!m_config.useCounters() || name == null) name = ALL_ERRORS;
    m_taskContext.getCounter(SKIPPED_ERRORS_GROUP_NAME, name).increment(1);
  }
}
