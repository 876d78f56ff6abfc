// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.operators;

import oracle.xml.xquery.compiler.ExpressionCategory;
import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.xdbc.Context;

/** A function declared in a query or module, possibly external. */
public class Routine extends Operator {
  private final ExternalImplementationDetails implementation;
  private String moduleNamespace;

  public Routine(QNameToken name, Signature sig, ExpressionCategory category, ExternalImplementationDetails impl) {
    super(name, sig);
    m_category = category;
    this.implementation = impl;
  }

  public ExternalImplementationDetails getImplementation() {
    return implementation;
  }

  public void setContext(Context ctx) {
    m_context = ctx;
  }

  public String getModuleNamespace() {
    return moduleNamespace;
  }

  public void setModuleNamespace(String uri) {
    this.moduleNamespace = uri;
  }
}
