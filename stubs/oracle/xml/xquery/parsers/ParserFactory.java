// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.parsers;

import java.util.Map;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.xdbc.Context;

public class ParserFactory {
  public ParserFactory(Context ctx, Object x, Map<String,Object> config) {
  }

  public StAXCursorAdaptor createParser(Object a, org.xml.sax.InputSource in, Object b, Context ctx, TokenFactory tf, Object c, Object d, boolean e) throws javax.xml.stream.XMLStreamException, XQueryException {
    return null;
  }
}
