// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.typing;

import oracle.xml.xquery.schema.SimpleXMLValidator;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.xdbc.Context;

public class GenericCast extends Cast {
  public static Cast getCastFor(SimpleXMLValidator v, Context ctx, TokenFactory tf, XQueryType target) {
    return null;
  }
}
