// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.types;

/** A constructed item type, turned into a sequence type by XQueryType.of(node, manager). */
public abstract class XQueryTypeNode {
  protected XQueryTypeNode() {
  }

  abstract XQueryType toType();
}
