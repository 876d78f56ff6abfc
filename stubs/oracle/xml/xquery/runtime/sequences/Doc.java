// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.sequences;

import oracle.xml.xquery.OXQEntity;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

public class Doc {
  public static Doc.DocumentResult createDocumentIterator(OXQEntity entity, String baseURI, Context ctx, Context staticCtx, TokenFactory tf, XQuerySourceLocation loc, boolean b) throws XQueryException {
    return null;
  }

  public static interface DocumentResult {
    TokenIterator getIterator();
  }
}
