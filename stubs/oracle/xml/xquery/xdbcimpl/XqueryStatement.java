// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.xdbcimpl;

import oracle.xml.xquery.operators.MainModule;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/** A prepared query: its main module, execution context and result. */
public class XqueryStatement extends AbstractStatement {
  private final MainModule module;

  public XqueryStatement(MainModule module, Context executionContext, TokenIterator result) {
    super(executionContext, result);
    this.module = module;
  }

  public MainModule getModule() {
    return module;
  }
}
