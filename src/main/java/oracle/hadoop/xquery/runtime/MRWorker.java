/*
 * Task-side entry point shared by mapper, combiner and reducer: each nested Hadoop class replaces
 * run and delegates to the static run with its connection mode. The static run configures log4j
 * from the task configuration, builds an MRWorkerContext, executes the query stored there and
 * closes the context on every exit, converting XQException to IOException. The query writes the
 * task output itself and must return an empty sequence.
 */
package oracle.hadoop.xquery.runtime;

import java.io.IOException;

import javax.xml.xquery.XQException;

import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.xml.xquery.OXQEntity;
import oracle.xml.xquery.xdbc.ConnectionMode;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;

/**
 * Base class that implements the task-side Mapper/Combiner/Reducer processing.
 * 
 */
public final class MRWorker<KI, VI, KO, VO> {
  private final MRWorkerContext<KI, VI, KO, VO> m_mrContext;

  MRWorker(MRWorkerContext<KI, VI, KO, VO> mrContext) {
    // A worker cannot run without a context, so null fails at construction.
    if (mrContext == null) throw new NullPointerException();
    m_mrContext = mrContext;
  }

  public static <KI, VI, KO, VO> void run(TaskInputOutputContext<KI, VI, KO, VO> taskContext, ConnectionMode connectionMode)
      throws IOException, InterruptedException {
    MRWorkerContext<KI, VI, KO, VO> mrContext = null;
    try {
      OXHConfiguration.configureLog4J(taskContext.getConfiguration());
      mrContext = new MRWorkerContext<KI, VI, KO, VO>(taskContext, connectionMode);
      new MRWorker<KI, VI, KO, VO>(mrContext).run();
    } catch (XQException e) {
      throw new IOException(e.getMessage(), e);
    } finally {
      // Null only when construction failed, in which case there is nothing to close.
      if (mrContext != null) mrContext.close();
    }
  }

  private void run() throws XQException {
    // Prepares and runs the query read from the task configuration by the context.
    TokenIterator iter = m_mrContext.prepareStatement(new OXQEntity(m_mrContext.getQuery())).execute();

    iter.open();
    // the task writes its output itself, so the query must return nothing
    if (iter.next() != null) throw new IllegalStateException();
    iter.close();
  }

  @SuppressWarnings("rawtypes")
  public static final class MRMapperImpl<KI, VI, KO, VO> extends Mapper<KI, VI, KO, VO> {
    /**
     * Overriding run replaces Hadoop's per-record map loop, so no map calls happen; the query
     * reads input through the task context itself.
     */
    public void run(Context context) throws IOException, InterruptedException {
      MRWorker.run((TaskInputOutputContext) context, ConnectionMode.MAPREDUCE_MAPPER);
    }
  }

  @SuppressWarnings("rawtypes")
  public static final class MRCombinerImpl<KI, VI, KO, VO> extends Reducer<KI, VI, KO, VO> {
    /**
     * Same delegation in combiner mode, so createWriter picks the combiner's writer.
     */
    public void run(Context context) throws IOException, InterruptedException {
      MRWorker.run((TaskInputOutputContext) context, ConnectionMode.MAPREDUCE_COMBINER);
    }
  }

  @SuppressWarnings("rawtypes")
  public static final class MRReducerImpl<KI, VI, KO, VO> extends Reducer<KI, VI, KO, VO> {
    /**
     * Reducer mode makes the final job's query results go through MRQueryWriter.
     */
    public void run(Context context) throws IOException, InterruptedException {
      MRWorker.run((TaskInputOutputContext) context, ConnectionMode.MAPREDUCE_REDUCER);
    }
  }
}
