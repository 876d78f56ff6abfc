/*
 * Runs one map or reduce task's input loop and sends each result through a writer. Subclasses
 * fetch key-value pairs with nextValue, bind them with bindKeyValue and clear the bindings with
 * endBinding. setReturn must be called before open, because open passes that iterator to
 * MRWorkerContext.createWriter. open also resets the error recovery with the task's configuration,
 * task context and logger. fetchNext then uses up the whole input in a single call and returns
 * null, giving each pair its own resource scope.
 */
package oracle.hadoop.xquery.runtime;

import java.io.IOException;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySystemException;
import oracle.xml.xquery.iterators.GenericIterator;
import oracle.xml.xquery.runtime.core.RTVariableBinder;
import oracle.xml.xquery.runtime.util.ResourceCloser;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/**
 * Base class for Map and Reduce worker iterators.
 */
abstract public class MRWorkerIterator extends GenericIterator
{
  protected MRWorkerContext     m_workerContext;
  protected OXHConfiguration    m_config;
  protected MRErrorRecovery     m_errorRecovery;
  protected MRWriter            m_writer;

  /**
   * Return expression iterator handed to the writer; open throws NullPointerException if it is
   * still null.
   */
  private TokenIterator         m_returnIter;

  protected MRWorkerIterator(Context context, Context staticContext)
  {
    super(context, staticContext);
  }

  protected final void setReturn(TokenIterator returnIter)
  {
    m_returnIter  = returnIter;
  }

  protected final TokenIterator getReturn()
  {
    return m_returnIter;
  }

  @Override
  public void open()
         throws XQueryException
  {
    super.open();

    if (m_returnIter == null)
    {
      throw new NullPointerException();
    }

    // The worker context is fetched first because the writer, the configuration and the recovery
    // settings all come from it.
    m_workerContext = MRWorkerContext.get(m_context);
    m_writer = m_workerContext.createWriter(m_context,
                                            m_staticContext,
                                            m_returnIter);

    m_config  = m_workerContext.getConfiguration();
    // An existing MRErrorRecovery is kept across reopens and only reset, so it picks up the
    // current task's configuration and logger.
    if (m_errorRecovery == null)
    {
      m_errorRecovery = new MRErrorRecovery();
    }
    m_errorRecovery.reset(m_config,
                          m_workerContext.getTaskContext(),
                          m_workerContext.getLogger());
  }

  /*
   * fetchNext() - Processes all input key-value pairs and returns null.
   *
   * 1. Gather the next input key-value pair
   * 2. Bind the pair to the external variables
   * 3. Evaluate the return expression and write to output.
   */
  protected final Token fetchNext()
              throws XQueryException
  {
    ResourceCloser resourceCloser = m_context.getResourceCloser();

    // The loop runs until nextValue reports no more input, so fetchNext never returns a token: all
    // output goes through m_writer.
    while (nextInternal())
    {
      try
      {
        // Every exit from the try ends this scope, whether it rethrows, skips or finishes
        // normally.
        resourceCloser.beginScope();

        bindKeyValue();
        m_writer.writeReturn();
      }
      catch (UnskipableException e)
      {
        // UnskipableException extends IOException, so this clause must stay above the IOException
        // one; otherwise its wrapped error would be reported as OXH0007 instead of being rethrown
        // unchanged.
        resourceCloser.endScope();
        throw e.get();
      }
      catch (XQueryException e)
      {
        resourceCloser.endScope();
        // The failure goes to trySkip; if that returns normally, continue moves to the next pair
        // without calling endBinding for this one.
        m_errorRecovery.trySkip(e);
        continue;
      }
      catch(IOException e)
      {
        resourceCloser.endScope();
        // I/O failures from binding or writing are reported as OXH0007 with this iterator's source
        // location.
        reportUserError(OXHException.OXH0007, e, new Object[]{m_sourceLoc});
      }
      catch(InterruptedException e)
      {
        resourceCloser.endScope();
        reportUserError(XQuerySystemException.RT_INTERRUPT,
                        e,
                        new Object[]{m_sourceLoc});
      }

      // Bindings are cleared only after a successful write and before the scope closes.
      endBinding();
      resourceCloser.endScope();
    }

    return null;
  }

  /*
   * nextValue() - Obtains the next input key-value pair.
   */
  protected abstract boolean
    nextValue() throws IOException, InterruptedException;

  /*
   * bindKeyValue() - Binds the key-value that were obtained from nextValue().
   */
  protected abstract void
    bindKeyValue() throws XQueryException, IOException, InterruptedException;

  /**
   * endBinding() - Cleans up the external variable bindings.
   */
  protected abstract void endBinding() throws XQueryException;

  /*
   * nextInternal() - Wrapper for nextValue() that converts the checked
   * exceptions to XQueryException.
   */
  private boolean nextInternal()
          throws XQueryException
  {
    try
    {
      return nextValue();
    }
    catch(IOException e)
    {
      // These are the same error codes that fetchNext uses for bind and write failures, so input
      // and output failures look alike to callers.
      throw OXHException.OXH0007.create(m_sourceLoc, e);
    }
    catch(InterruptedException e)
    {
      throw XQuerySystemException.RT_INTERRUPT.create(m_sourceLoc, e);
    }
  }

  static OXHDataFormat.Deserializer
                                     getDeserializer(RTVariableBinder binder)
  {
    // Returns null when there is no binder or when its input is not a Deserializer.
    return binder != null && binder.getInput() instanceof OXHDataFormat.Deserializer ?
      (OXHDataFormat.Deserializer) binder.getInput() : null;
  }

  /**
   * Lets code whose signatures allow only IOException carry an XQueryException that fetchNext
   * rethrows rather than offering to error recovery.
   */
  static final class UnskipableException extends IOException
  {
  //
  // Constants
  //
    private static final long serialVersionUID = 1L;

  //
  // Attributes
  //
    XQueryException m_exception;

  //
  // Constructors
  //
    public UnskipableException(XQueryException exception)
    {
      m_exception = exception;
    }

  //
  // Internal methods
  //
    XQueryException get()
    {
      return m_exception;
    }
  }

}
