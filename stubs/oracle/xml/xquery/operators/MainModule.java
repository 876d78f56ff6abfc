// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.operators;

import oracle.xml.xquery.compiler.Expression;

/** A compiled query: its prolog and, once optimized, its plan and the plan's checksum. */
public class MainModule {
  private final UserProlog prolog;
  private Expression optimizedBody;
  private byte[] optimizedBodyChecksum;

  public MainModule(UserProlog prolog) {
    this.prolog = prolog;
  }

  public UserProlog getProlog() {
    return prolog;
  }

  public void setOptimizedBody(Expression body, byte[] checksum) {
    this.optimizedBody = body;
    this.optimizedBodyChecksum = checksum;
  }

  public byte[] getOptimizedBodyChecksum() {
    return optimizedBodyChecksum;
  }

  public Expression getOptimizedBody() {
    return optimizedBody;
  }
}
