// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.tokens.common;

public class BEA_Base64Token {
  public static String serialize(byte[] data) {
    return null;
  }
}
