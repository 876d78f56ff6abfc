// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.types;

public class XQueryTypeFixedTupleNode extends XQueryTypeNode {
  public static XQueryTypeFixedTupleNode of(XQueryType[] fields) {
    return null;
  }
}
