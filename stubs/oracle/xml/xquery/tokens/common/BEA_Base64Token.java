// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.tokens.common;

public class BEA_Base64Token {
  /** The canonical xs:base64Binary form of the bytes. */
  public static String serialize(byte[] data) {
    return java.util.Base64.getEncoder().encodeToString(data);
  }
}
