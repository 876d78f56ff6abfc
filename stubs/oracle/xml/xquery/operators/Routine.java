// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.operators;

import oracle.xml.xquery.compiler.ExpressionCategory;
import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.xdbc.Context;

/** A function declared in a query or module, possibly external. */
public class Routine extends Operator {
  private final ExternalImplementationDetails implementation;

  public Routine(QNameToken name, Signature sig, ExpressionCategory category, ExternalImplementationDetails impl) {
    super(name, sig);
    this.implementation = impl;
  }

  public ExternalImplementationDetails getImplementation() {
    return implementation;
  }

  public void setContext(Context ctx) {
    m_context = ctx;
  }

  /** The stand-in does not use it. */
  public void setModuleNamespace(String uri) {
  }
}
