// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.iterators;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/** A function whose result is at most one token: execute() runs once per open(). */
public abstract class FunctionIterator extends FirstOrderIterator {
  protected FunctionIterator(Context context, Context staticContext, TokenIterator[] subIters) {
    super(context, staticContext, subIters);
  }

  protected abstract Token execute() throws XQueryException;

  protected Token fetchNext() throws XQueryException {
    markGenericDone();
    return execute();
  }
}
