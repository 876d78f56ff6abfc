// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.serialization;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;
import oracle.xml.xquery.xqjimpl.OXQCSerializationParameters;

public class Serializer {
  private final OXQCSerializationParameters params;
  private java.nio.charset.Charset encoding;

  public Serializer(OXQCSerializationParameters params) {
    this.params = params;
  }

  public void serialize(TokenIterator it, java.io.OutputStream out) throws XQueryException {
  }

  public void setEncoding(java.nio.charset.Charset encoding) {
    this.encoding = encoding;
  }
}
