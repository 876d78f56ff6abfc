// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.collation;

public class CodepointCollator {
  public static final CodepointCollator INSTANCE = new CodepointCollator();
}
