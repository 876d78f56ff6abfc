// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.schema.xmlbeans;

import oracle.xml.xquery.exceptions.XQueryDynamicException;
import oracle.xml.xquery.exceptions.XQueryException;

/** Lexical checks of a few XML Schema types. */
public class XMLBeansUtil {
  /** The bytes of an xs:base64Binary (null for null). */
  public static byte[] validateBase64Binary(String s) throws XQueryException {
    if (s == null) {
      return null;
    }
    try {
      return java.util.Base64.getMimeDecoder().decode(s.replaceAll("\\s", ""));
    } catch (IllegalArgumentException e) {
      throw XQueryDynamicException.CAST_INVALID_VALUE.create(e, s, "xs:base64Binary");
    }
  }

  /** The bytes of an xs:hexBinary. */
  public static byte[] validateHexBinary(String s) throws XQueryException {
    String hex = s.trim();
    if (hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*")) {
      throw XQueryDynamicException.CAST_INVALID_VALUE.create(s, "xs:hexBinary");
    }
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }

  /** s if it is an NCName (an XML name without a colon). */
  public static String validateNCName(String s) throws XQueryException {
    boolean ok = s != null && !s.isEmpty() && s.indexOf(':') < 0;
    for (int i = 0; ok && i < s.length(); i++) {
      char c = s.charAt(i);
      ok = Character.isLetter(c) || c == '_' || (i > 0 && (Character.isDigit(c) || c == '-' || c == '.' || c == '\u00B7'
          || Character.getType(c) == Character.NON_SPACING_MARK || Character.getType(c) == Character.COMBINING_SPACING_MARK));
    }
    if (!ok) {
      throw XQueryDynamicException.CAST_INVALID_VALUE.create(s, "xs:NCName");
    }
    return s;
  }
}
