// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.concurrent;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.iterators.FirstOrderIterator;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

public abstract class GenericAsync extends FirstOrderIterator {
  protected GenericAsync(Context context, Context staticContext, TokenIterator[] subIters) {
    super(context, staticContext, subIters);
  }

  protected abstract GenericAsync.FillBuffer createFiller() throws XQueryException;

  protected abstract Task<Object> scheduleTask(GenericAsync.FillBuffer filler) throws InterruptedException;

  protected Token fetchNext() throws XQueryException {
    return null;
  }

  public abstract static class FillBuffer implements java.util.concurrent.Callable<Object> {
    protected FillBuffer(int capacity) {
    }

    protected abstract void execute() throws XQueryException, InterruptedException;

    protected void put(Token t) throws XQueryException {
    }

    protected boolean stopped() {
      return false;
    }

    public Object call() throws Exception {
      return null;
    }
  }
}
