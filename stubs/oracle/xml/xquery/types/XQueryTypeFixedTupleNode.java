// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.types;

/** A tuple with one type per field. */
public class XQueryTypeFixedTupleNode extends XQueryTypeNode {
  private final XQueryType[] fields;

  private XQueryTypeFixedTupleNode(XQueryType[] fields) {
    this.fields = fields.clone();
  }

  public static XQueryTypeFixedTupleNode of(XQueryType[] fields) {
    return new XQueryTypeFixedTupleNode(fields);
  }

  XQueryType toType() {
    return XQueryType.tuple(fields);
  }
}
