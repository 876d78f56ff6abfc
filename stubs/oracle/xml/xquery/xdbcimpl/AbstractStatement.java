// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.xdbcimpl;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.PreparedStatement;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/**
 * A prepared statement: its execution (dynamic) context and its result. Closing the result closes
 * the resources registered with the execution context's resource closer.
 */
public abstract class AbstractStatement implements PreparedStatement {
  private final Context executionContext;
  private final TokenIterator result;

  protected AbstractStatement(Context executionContext, TokenIterator result) {
    this.executionContext = executionContext;
    this.result = result;
  }

  /** The dynamic context of executions; it carries the product's execution extension. */
  public Context getExecutionContext() {
    return executionContext;
  }

  public TokenIterator execute() throws XQueryException {
    return new Result();
  }

  /** The result iterator; its close() also ends the statement's resources. */
  private final class Result implements TokenIterator {
    public void open() throws XQueryException {
      result.open();
    }

    public boolean isOpen() {
      return result.isOpen();
    }

    public Token next() throws XQueryException {
      return result.next();
    }

    public boolean hasNext() throws XQueryException {
      return result.hasNext();
    }

    public Token peekNext() throws XQueryException {
      return result.peekNext();
    }

    public void skipToNextNode() throws XQueryException {
      result.skipToNextNode();
    }

    public void skipItems(long maxItemCount) throws XQueryException {
      result.skipItems(maxItemCount);
    }

    public void close() throws XQueryException {
      try {
        result.close();
      } finally {
        executionContext.getResourceCloser().close();
      }
    }

    public TokenIterator clone(CloningContext cc) throws CloneNotSupportedException {
      return result.clone(cc);
    }
  }
}
