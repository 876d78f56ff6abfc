/*
 * Holds what a concrete output writer needs: the worker context, the dynamic and static contexts,
 * and the return iterator. MRWorkerIterator.open obtains a writer through
 * MRWorkerContext.createWriter and calls writeReturn once for each bound input pair.
 */
package oracle.hadoop.xquery.runtime;

import java.io.IOException;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/**
 * Base class for MR output writers
 */
abstract class MRWriter
{
  protected final MRWorkerContext<?, ?, ?, ?>   m_mrContext;
  protected final Context                       m_context;
  protected final Context                       m_staticContext;
  protected final TokenIterator                 m_returnIter;

  /**
   * The references are stored as given, with no null checks.
   */
  MRWriter(MRWorkerContext<?, ?, ?, ?>  mrContext,
           Context                      context,
           Context                      staticContext,
           TokenIterator                returnIter)
  {
    m_mrContext = mrContext;
    m_context = context;
    m_staticContext = staticContext;
    m_returnIter = returnIter;
  }

  /**
   * Evaluates the return expression.
   */
  abstract void
    writeReturn() throws XQueryException, IOException, InterruptedException;
}
