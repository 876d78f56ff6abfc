// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.tokens.common;

public class BEA_HexBinaryToken {
  private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

  /** Appends the bytes as upper-case hex digits (the canonical xs:hexBinary form). */
  public static void serialize(byte[] data, StringBuilder out) {
    for (byte b : data) {
      out.append(DIGITS[(b >> 4) & 0xF]).append(DIGITS[b & 0xF]);
    }
  }
}
