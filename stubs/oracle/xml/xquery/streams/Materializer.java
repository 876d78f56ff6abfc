// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.streams;

import oracle.xml.xquery.adapter.beabinxml.TokenByteReader;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.iterators.TokenCreatingIterator;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.xdbc.Context;

public class Materializer {
  public static TokenCreatingIterator createTokenIterator(Context ctx, Context staticCtx, TokenFactory tf, java.io.InputStream in, XQuerySourceLocation loc, boolean b) throws XQueryException, java.io.IOException {
    return null;
  }

  public static TokenCreatingIterator createTokenIterator(Context ctx, Context staticCtx, TokenFactory tf, TokenByteReader reader, XQuerySourceLocation loc) throws XQueryException {
    return null;
  }
}
