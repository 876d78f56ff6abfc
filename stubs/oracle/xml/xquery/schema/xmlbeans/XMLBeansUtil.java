// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.schema.xmlbeans;

import oracle.xml.xquery.exceptions.XQueryException;

public class XMLBeansUtil {
  public static byte[] validateBase64Binary(String s) throws XQueryException {
    return null;
  }

  public static byte[] validateHexBinary(String s) throws XQueryException {
    return null;
  }

  public static String validateNCName(String s) throws XQueryException {
    return null;
  }
}
