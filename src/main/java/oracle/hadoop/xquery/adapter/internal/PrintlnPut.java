/*
 * Implements println and println-xml as put operators that feed their argument to a text
 * serializer. When the argument is empty on the first fetch, an empty string is substituted, so a
 * call without a value still yields a record. The nested PrintlnCommit runs on the master after
 * the job: it prints the contents of each output path through OXHCliImpl.print and then calls
 * cleanup with whether every print finished.
 */
package oracle.hadoop.xquery.adapter.internal;

import java.io.IOException;

import oracle.hadoop.xquery.adapter.OXHNoURIPut;
import oracle.hadoop.xquery.runtime.MRMasterContext;
import oracle.hadoop.xquery.runtime.OXHRunnable;
import oracle.hadoop.xquery.util.OXHCliImpl;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/** Implements PRINTLN, PRINTLN_XML modes */
public final class PrintlnPut extends OXHNoURIPut
{
  public PrintlnPut(Context context, Context staticContext,
                    TokenIterator[] subIters)
  {
    super(context, staticContext, subIters);
  }

  /* Allow empty println()/println-xml() calls by supplying an empty
   * string as the default value. */

  @Override
  protected Token fetchNextInputToken()
    throws XQueryException
  {
    // m_first is read before the base call because that call may change it. Only an empty first
    // fetch is replaced, so a null on any later fetch still ends the stream.
    boolean first = m_first;
    Token value = super.fetchNextInputToken();
    if (first && value == null)
    {
      value = BasicTokenFactory.EMPTY_STRING;
    }
    return (value);
  }

  @Override
  protected boolean isConvertFirstStringToText()
  {
    return (false);
  }

  public static final class PrintlnCommit  extends OXHRunnable
  {
    public PrintlnCommit(Path [] inputPaths, MRMasterContext mrContext,
                         Context context, XQuerySourceLocation sourceLoc)
    {
      super(mrContext, context, sourceLoc);
      m_inputPaths = inputPaths;
    }

    public void run() throws IOException
    {
      // A null path array means there is nothing to print, and the method returns without calling
      // cleanup.
      if (m_inputPaths == null)
      {
        return;
      }

      Configuration config =
        m_mrContext.getOXHContext().getConfiguration().getHadoopConfiguration();

      // succeeded stays false if any print throws, so cleanup learns of the failure while the
      // exception still propagates.
      boolean succeeded = false;
      try
      {
        for (Path path : m_inputPaths) {
          OXHCliImpl.print(path, config);
        }
        succeeded = true;
      }
      finally
      {
        cleanup(succeeded);
      }
    }

    /* Paths whose contents are printed */
    private final Path[] m_inputPaths;
  }
}
