// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.tokens.common;

import java.math.BigDecimal;

public class BEA_DecimalToken {
  /** The canonical xs:decimal form: no exponent, no trailing zeros, no ".0" for whole numbers. */
  public static String serialize(BigDecimal d, boolean numberFormat) {
    if (d.signum() == 0) {
      return "0";
    }
    return d.stripTrailingZeros().toPlainString();
  }
}
