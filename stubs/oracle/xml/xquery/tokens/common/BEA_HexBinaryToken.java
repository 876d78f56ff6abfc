// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.tokens.common;

public class BEA_HexBinaryToken {
  public static void serialize(byte[] data, StringBuilder out) {
  }
}
