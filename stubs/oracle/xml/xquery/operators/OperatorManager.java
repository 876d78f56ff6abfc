// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.operators;

import oracle.xml.xquery.tokens.QNameToken;

public class OperatorManager {
  public Operator getLocalOperator(QNameToken name, int arity) {
    return null;
  }
}
