// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.concurrent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQueryRuntimeSystemException;
import oracle.xml.xquery.exceptions.XQuerySystemException;
import oracle.xml.xquery.iterators.FirstOrderIterator;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/**
 * An iterator whose tokens are produced on another thread: open() creates a filler and schedules
 * it; the filler puts tokens into a bounded buffer that fetchNext() drains. close() stops the
 * filler and waits for it. An error of the filler is thrown by fetchNext().
 */
public abstract class GenericAsync extends FirstOrderIterator {
  private FillBuffer m_filler;
  private Task<Object> m_task;

  protected GenericAsync(Context context, Context staticContext, TokenIterator[] subIters) {
    super(context, staticContext, subIters);
  }

  protected abstract GenericAsync.FillBuffer createFiller() throws XQueryException;

  protected abstract Task<Object> scheduleTask(GenericAsync.FillBuffer filler) throws InterruptedException;

  public void open() throws XQueryException {
    super.open();
    m_filler = createFiller();
    try {
      m_task = scheduleTask(m_filler);
    } catch (InterruptedException e) {
      throw XQuerySystemException.RT_INTERRUPT.create(m_sourceLoc, e);
    }
  }

  protected Token fetchNext() throws XQueryException {
    if (m_filler == null) {
      return null;
    }
    try {
      return m_filler.take();
    } catch (InterruptedException e) {
      throw XQuerySystemException.RT_INTERRUPT.create(m_sourceLoc, e);
    }
  }

  public void close() throws XQueryException {
    FillBuffer filler = m_filler;
    Task<Object> task = m_task;
    m_filler = null;
    m_task = null;
    if (filler != null) {
      filler.stop();
      try {
        if (task != null) {
          task.get();
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      } catch (java.util.concurrent.ExecutionException e) {
        // the error was already given to the consumer, or it was not interested any more
      }
    }
    super.close();
  }

  /** The producer: execute() runs on the scheduled thread and put()s tokens. */
  public abstract static class FillBuffer implements java.util.concurrent.Callable<Object> {
    private static final Object END = new Object();

    private final BlockingQueue<Object> m_queue;
    private volatile boolean m_stopped;
    private volatile Throwable m_error;
    private boolean m_ended;

    protected FillBuffer(int capacity) {
      m_queue = new ArrayBlockingQueue<>(Math.max(1, capacity));
    }

    protected abstract void execute() throws XQueryException, InterruptedException;

    /** Hands a token to the consumer, waiting while the buffer is full; dropped once stopped. */
    protected void put(Token t) throws XQueryException {
      offer(t);
    }

    /** True once the consumer has closed the iterator. */
    protected boolean stopped() {
      return m_stopped;
    }

    public Object call() throws Exception {
      try {
        execute();
      } catch (Throwable e) {
        m_error = e;
      } finally {
        offer(END);
      }
      return null;
    }

    private void offer(Object o) {
      try {
        while (!m_stopped && !m_queue.offer(o, 100, TimeUnit.MILLISECONDS)) {
        }
      } catch (InterruptedException e) {
        m_stopped = true;
        Thread.currentThread().interrupt();
      }
    }

    Token take() throws XQueryException, InterruptedException {
      if (m_ended) {
        return null;
      }
      Object o = m_queue.take();
      if (o != END) {
        return (Token) o;
      }
      m_ended = true;
      Throwable e = m_error;
      if (e instanceof XQueryException) {
        throw (XQueryException) e;
      }
      if (e instanceof XQueryRuntimeSystemException) {
        throw ((XQueryRuntimeSystemException) e).getCause();
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      if (e instanceof Error) {
        throw (Error) e;
      }
      if (e != null) {
        throw new IllegalStateException(e);
      }
      return null;
    }

    void stop() {
      m_stopped = true;
      m_queue.clear();
    }
  }
}
