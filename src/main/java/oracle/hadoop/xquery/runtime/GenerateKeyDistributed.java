package oracle.hadoop.xquery.runtime;

import java.util.concurrent.atomic.AtomicLong;

import oracle.hadoop.xquery.context.OXHContext;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.iterators.FunctionIterator;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/**
 * Implements the internal generate-key() function for MapReduce plans: a key unique across all
 * tasks of the query, made of the task id (or "m" on the master) and a counter of this JVM.
 * The engine creates it by name (OXHContext).
 */
public final class GenerateKeyDistributed extends FunctionIterator {

  /** Shared by all instances, so that two calls in one task never give the same key. */
  private static final AtomicLong COUNTER = new AtomicLong();

  private String m_prefix;

  public GenerateKeyDistributed(Context context, Context staticContext, TokenIterator[] subIters) {
    super(context, staticContext, subIters);
  }

  @Override
  protected void init() throws XQueryException {
    super.init();
    OXHContext ctx = OXHContext.get(m_context);
    m_prefix = (ctx instanceof MRWorkerContext)
        ? ((MRWorkerContext<?, ?, ?, ?>) ctx).getTaskContext().getTaskAttemptID().getTaskID() + "-"
        : "m-";
  }

  @Override
  protected Token execute() throws XQueryException {
    return BasicTokenFactory.INSTANCE.createString(m_prefix + COUNTER.incrementAndGet());
  }
}
