// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.tokens.common;

public class BEA_DecimalToken {
  public static String serialize(java.math.BigDecimal d, boolean numberFormat) {
    return null;
  }
}
