/*
 * Streams XQuery tokens from a series of serialized values, each given as a BytesWritable. bind
 * stores an iterator over the supplied Iterable, and open resets the state. fetchNext then runs a
 * state machine: ST_NEXT opens a token iterator over the next value's bytes, ST_IN_DATA drains it,
 * and ST_DONE is set when the values run out. Each data iterator is closed when the next one
 * replaces it, and the last one is closed in close.
 */
package oracle.hadoop.xquery.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import oracle.hadoop.xquery.adapter.OXHCollection;
import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.iterators.GenericIterator;
import oracle.xml.xquery.iterators.TokenCreatingIterator;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.streams.Materializer;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.io.BytesWritable;

public final class MRPartitionIterator
  extends GenericIterator implements OXHDataFormat.Deserializer
{
  private final static int ST_NEXT = 0;
  private final static int ST_IN_DATA = 1;
  private final static int ST_DONE = 2;
  
  private int m_state;
  private Iterator m_inputIter;
  private TokenIterator m_dataIter;

  public MRPartitionIterator(Context context, Context staticContext)
  {
    super(context, staticContext);
  }
  
  public void bind(Object input, Object options)
    throws IOException, XQueryException
  {
    Iterable rawInput = (Iterable) input;
    m_inputIter = rawInput.iterator();
  }
  
  public void open()
    throws XQueryException
  {
    super.open();
    m_state = ST_NEXT;
    m_dataIter = null;
  }
  
  protected Token fetchNext()
    throws XQueryException
  {
    try
    {
      for (;;)
      {
        switch (m_state)
        {
          case ST_NEXT:
          {
            // When no values remain, null ends the token stream.
            if (!m_inputIter.hasNext())
            {
              m_state = ST_DONE;
              return null;
            }
            BytesWritable inputData = (BytesWritable) m_inputIter.next();
            InputStream inputStream = OXHCollection.AbstractDeserializer.getInputSteam(inputData);
            TokenCreatingIterator iter = Materializer.createTokenIterator(
              m_context, m_staticContext, m_tokenFactory,
              inputStream, m_sourceLoc, false);
            iter.setTokenFactory(m_tokenFactory);
            iter.open();
            // The previous data iterator is closed only after the new one is open, so m_dataIter
            // always refers to an open iterator while data is being read.
            if (m_dataIter != null) m_dataIter.close();
            m_dataIter = iter;
            m_state = ST_IN_DATA;
          }
          // fall through: read from the newly opened data iterator
          case ST_IN_DATA:
          {
            if (m_dataIter.hasNext())
              return m_dataIter.next();
            // An exhausted or empty value sends the loop back to ST_NEXT, so values that yield no
            // tokens are skipped.
            m_state = ST_NEXT;
            break;
          }
          default:
          {
            throw new IllegalStateException(String.valueOf(m_state));
          }
        }
      }
    }
    catch (IOException e)
    {
      throw OXHException.OXH0010.create(e, e.getMessage());
    }
  }  
  
  public void close()
    throws XQueryException
  {
    super.close();
    if (m_dataIter != null) m_dataIter.close();    
  }
  
  public TokenIterator clone(CloningContext cloneContext)
    throws CloneNotSupportedException
  {
    // Only the contexts and a cloned token factory are set explicitly; the input iterator and
    // state are not passed to the constructor.
    MRPartitionIterator ret = new MRPartitionIterator(cloneContext.getContext(), m_staticContext);
    ret.setTokenFactory(cloneContext.getCloneFor(getTokenFactory()));
    ret.setFrom(this);
    return ret;
  }
}
