// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.xdbcimpl;

import oracle.xml.xquery.operators.MainModule;
import oracle.xml.xquery.xdbc.Context;

/** A prepared query: its main module and execution context. */
public abstract class XqueryStatement extends AbstractStatement {
  private final MainModule module;

  protected XqueryStatement(MainModule module, Context executionContext) {
    super(executionContext);
    this.module = module;
  }

  public MainModule getModule() {
    return module;
  }
}
