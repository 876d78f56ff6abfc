/*
 * Wraps another deserializer and reports progress to the Hadoop task context for each token
 * returned and for each skip. In Hadoop, reporting progress keeps a long-running task from being
 * treated as stalled. Binding, opening, closing, source location and token factory are all
 * forwarded to the wrapped deserializer. The task context is fetched in open and cleared in close,
 * so fetchNext and doSkip need an open iterator.
 */
package oracle.hadoop.xquery.runtime;

import java.io.IOException;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.iterators.AbstractIterator;
import oracle.xml.xquery.iterators.GenericIterator;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.mapreduce.TaskInputOutputContext;

public final class MRProgressReportingIterator
  extends GenericIterator implements OXHDataFormat.Deserializer
{
  protected OXHDataFormat.Deserializer m_subIter;
  protected TaskInputOutputContext m_taskContext;

  public MRProgressReportingIterator(
    Context context, Context staticContext,
    OXHDataFormat.Deserializer subIter)
  {
    super(context, staticContext);
    m_subIter = subIter;
  }
  
  public TokenIterator clone(CloningContext cloneContext)
    throws CloneNotSupportedException
  {
    MRProgressReportingIterator ret = new MRProgressReportingIterator(
      cloneContext.getContext(), m_staticContext,
      (OXHDataFormat.Deserializer) cloneContext.getCloneFor(m_subIter));
    ret.setFrom(this);
    return ret;
  }
  
  public void bind(Object value, Object key)
    throws IOException, XQueryException
  {
    m_subIter.bind(value, key);
  }
  
  public void open()
    throws XQueryException
  {
    super.open();
    m_subIter.open();
    // The task context is looked up through the worker context bound to m_context, after the
    // wrapped deserializer is opened.
    m_taskContext = MRWorkerContext.get(m_context).getTaskContext();
  }
  
  public void close()
    throws XQueryException
  {
    m_taskContext = null;
    m_subIter.close();
    super.close();
  }

  protected Token fetchNext()
    throws XQueryException
  {
    // A null token marks the end of the wrapped stream, and no progress is reported for it.
    final Token t = m_subIter.next();
    if(t != null)
      m_taskContext.progress();
    return t;
  }

  public void doSkip()
    throws XQueryException
  {
    m_taskContext.progress();
    m_subIter.skipToNextNode();
  }

  public void setSourceLocation(XQuerySourceLocation loc)
  {
    // The cast requires the wrapped deserializer to be an AbstractIterator.
    super.setSourceLocation(loc);
    ((AbstractIterator) m_subIter).setSourceLocation(loc);
  }
  
  public void setTokenFactory(TokenFactory tf)
  {
    super.setTokenFactory(tf);
    m_subIter.setTokenFactory(tf);
  }
}
