// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.xdbcimpl;

import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.PreparedStatement;

public abstract class AbstractStatement implements PreparedStatement {
  private final Context executionContext;

  protected AbstractStatement(Context executionContext) {
    this.executionContext = executionContext;
  }

  /** The dynamic context of executions; it carries the product's execution extension. */
  public Context getExecutionContext() {
    return executionContext;
  }
}
