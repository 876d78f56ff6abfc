// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.types;

/** Holds the types known to a context; the built-in types need no registration here. */
public class XQueryTypeManager {
  public static final XQueryTypeManager DEFAULT = new XQueryTypeManager();
}
