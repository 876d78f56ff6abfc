// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.xqjimpl;

import java.util.Properties;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.xdbc.Context;

public class OXQCSerializationParameters {
  public OXQCSerializationParameters() {
  }

  public void setSchemaProperty(String name, String value, Context ctx) throws XQueryException {
  }

  public void saveTo(Properties p) {
  }

  public void initProperties(Properties p) throws XQueryException {
  }

  public void setMethod(OXQCSerializationParameters.SerializationMethod m) {
  }

  public javax.xml.namespace.QName getMethod() {
    return null;
  }

  public OXQCSerializationParameters.SerializationMethod getMethodEnum() {
    return null;
  }

  public java.nio.charset.Charset getEncoding() {
    return null;
  }

  public java.nio.charset.Charset getEncodingIfSet() {
    return null;
  }

  public javax.activation.MimeType getMediaType() throws XQueryException {
    return null;
  }

  public void addCharacterMapping(char c, String s) {
  }

  public static enum SerializationMethod {
    XML, TEXT, ORACLE_CSX;
  }
}
