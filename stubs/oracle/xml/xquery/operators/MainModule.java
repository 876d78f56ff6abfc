// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.operators;

import oracle.xml.xquery.compiler.Expression;

public class MainModule {
  public UserProlog getProlog() {
    return null;
  }

  public byte[] getOptimizedBodyChecksum() {
    return null;
  }

  public Expression getOptimizedBody() {
    return null;
  }
}
