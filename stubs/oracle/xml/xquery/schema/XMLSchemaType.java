// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.schema;

public class XMLSchemaType {
  public static final XMLSchemaType DATETIME = new XMLSchemaType();
}
