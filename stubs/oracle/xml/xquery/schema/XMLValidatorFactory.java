// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.schema;

public class XMLValidatorFactory {
  public static SimpleXMLValidator createSimpleValidator(SchemaManager sm) {
    return null;
  }
}
