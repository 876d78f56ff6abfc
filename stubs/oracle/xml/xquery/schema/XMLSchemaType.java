// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.schema;

/** A built-in simple type of XML Schema, named by its local name in the xs namespace. */
public class XMLSchemaType {
  public static final XMLSchemaType STRING = new XMLSchemaType("string");
  public static final XMLSchemaType UNTYPEDATOMIC = new XMLSchemaType("untypedAtomic");
  public static final XMLSchemaType BOOLEAN = new XMLSchemaType("boolean");
  public static final XMLSchemaType DECIMAL = new XMLSchemaType("decimal");
  public static final XMLSchemaType INTEGER = new XMLSchemaType("integer");
  public static final XMLSchemaType LONG = new XMLSchemaType("long");
  public static final XMLSchemaType INT = new XMLSchemaType("int");
  public static final XMLSchemaType DOUBLE = new XMLSchemaType("double");
  public static final XMLSchemaType FLOAT = new XMLSchemaType("float");
  public static final XMLSchemaType HEXBINARY = new XMLSchemaType("hexBinary");
  public static final XMLSchemaType DATETIME = new XMLSchemaType("dateTime");
  public static final XMLSchemaType YEARMONTHDURATION = new XMLSchemaType("yearMonthDuration");
  public static final XMLSchemaType DAYTIMEDURATION = new XMLSchemaType("dayTimeDuration");

  private final String name;

  private XMLSchemaType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return "xs:" + name;
  }
}
