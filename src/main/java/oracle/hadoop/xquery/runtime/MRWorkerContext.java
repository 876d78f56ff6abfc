/*
 * Per-task context built once from the task's configuration: it holds the query, its plan checksum
 * and expression id, the source data format with its deserializer factory and worker-loaded
 * parameters, and the output operator map MRQueryWriter uses to name outputs. createWriter picks
 * this task's writer from the job's final and has-reduce flags and the connection mode.
 * getTaskExecutor lazily creates a single cached thread pool shared by callers, and get fetches
 * the instance from an engine Context.
 */
package oracle.hadoop.xquery.runtime;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.xquery.XQException;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.operators.OXHOperatorKind;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.xdbc.ConnectionMode;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.mapreduce.TaskInputOutputContext;

public final class MRWorkerContext<KI, VI, KO, VO> extends OXHContext {
  /** The underlying Hadoop task context. */
  private final TaskInputOutputContext<KI, VI, KO, VO> m_taskContext;

  private final Object m_query;
  private final byte[] m_queryPlanChecksum;
  private final int[] m_expressionId;

  // collection reader
  private final OXHDataFormat m_sourceFormat;
  private final OXHParameters m_sourceParams;
  private final OXHDataFormat.DeserializerFactory m_sourceDeserializerFactory;

  /**
   * Maps an operator id to its output name; MRQueryWriter falls back to file parameters when an id
   * is absent.
   */
  private final Map<String, String> m_outputOperatorMap;

  /** Engine executor for processing the MapReduce query. */
  private volatile ExecutorService m_taskExecutor;

  @SuppressWarnings({ "unchecked" })
  public MRWorkerContext(TaskInputOutputContext<KI, VI, KO, VO> taskContext,
      ConnectionMode connectionMode) throws XQException {
    super(new OXHConfiguration(taskContext.getConfiguration()), connectionMode);
    m_taskContext = taskContext;
    m_query = m_oxhConfig.getQuery();
    m_queryPlanChecksum = m_oxhConfig.getQueryPlanChecksum();
    m_expressionId = m_oxhConfig.getQueryExpressionId();

    m_sourceFormat = m_oxhConfig.getSourceFormat();
    // Without a source format both the parameters and the factory stay null, so callers must check
    // for null.
    if (m_sourceFormat != null) {
      String oid = m_oxhConfig.getSourceOperatorId();
      // The factory is created for the collection operator kind using this class's loader.
      m_sourceDeserializerFactory = (OXHDataFormat.DeserializerFactory) m_sourceFormat.createSerDeFactory(OXHOperatorKind.COLLECTION, getClass().getClassLoader());
      m_sourceParams = m_sourceDeserializerFactory.createParameters();
      // Parameters are loaded from those stored for the source operator's id.
      m_sourceParams.loadWorker(m_oxhConfig.getOperatorParameters(oid), m_oxhConfig);
    } else {
      m_sourceParams = null;
      m_sourceDeserializerFactory = null;
    }
    m_outputOperatorMap = m_oxhConfig.getOutputOperatorMap();
  }

  public ConnectionMode getConnectionMode() {
    return m_xqConnectionMode;
  }

  public TaskInputOutputContext getTaskContext() {
    return m_taskContext;
  }

  public Map<String, String> getOutputOperatorMap() {
    return m_outputOperatorMap;
  }

  public Object getQuery() {
    return m_query;
  }

  public byte[] getQueryPlanChecksum() throws XQueryException {
    return m_queryPlanChecksum;
  }

  public int[] getExpressionId() {
    return m_expressionId;
  }

  public OXHDataFormat getSourceFormat() {
    return m_sourceFormat;
  }

  public OXHParameters getSourceParams() {
    return m_sourceParams;
  }

  public OXHDataFormat.DeserializerFactory getSourceDeserializerFactory() {
    return m_sourceDeserializerFactory;
  }

  public MRWriter createWriter(Context dynContext, Context staContext, TokenIterator retIter) {
    final boolean hasReducer = m_oxhConfig.getJobHasReduce();

    // Four cases: final job without reducer writes results in the mapper; final job with reducer
    // writes them in the reducer; any job with reducer sends mapper and combiner output to the
    // reducer; the rest write expression results, e.g. a non-final job's reducer. A final job's
    // combiner fails the first test and gets MRMap2ReduceWriter.
    if (m_oxhConfig.isJobFinal()
        && (!hasReducer || m_xqConnectionMode == ConnectionMode.MAPREDUCE_REDUCER)) {
      // the final job writes the query results in the reducer (or in the
      // mapper if there is no reducer)
      return new MRQueryWriter(this, dynContext, staContext, retIter);
    } else if (hasReducer && (m_xqConnectionMode == ConnectionMode.MAPREDUCE_MAPPER
        || m_xqConnectionMode == ConnectionMode.MAPREDUCE_COMBINER)) {
      // mappers and combiners of a job with a reducer write to the reducer
      return new MRMap2ReduceWriter(this, dynContext, staContext, retIter);
    } else {
      // otherwise the expression result is written to the task output
      return new MRExpressionWriter(this, dynContext, staContext, retIter);
    }
  }

  public ExecutorService getTaskExecutor() {
    // Reads the volatile field once into a local so the fast path touches it a single time.
    ExecutorService es = m_taskExecutor;
    if (es == null) {
      synchronized (this) {
        // Rechecked under the lock so two threads that both saw null create only one pool.
        es = m_taskExecutor;
        if (es == null) m_taskExecutor = es = Executors.newCachedThreadPool();
      }
    }
    return es;
  }

  public static MRWorkerContext<?, ?, ?, ?> get(Context context) {
    // The cast requires the OXHContext found for this Context to be a worker context.
    return (MRWorkerContext<?, ?, ?, ?>) OXHContext.get(context);
  }
}
