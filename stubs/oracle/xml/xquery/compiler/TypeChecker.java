// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import oracle.xml.xquery.types.XQueryType;

public class TypeChecker {
  public XQueryType returnType(Expression e) {
    return null;
  }
}
