// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.compare;

import oracle.xml.xquery.runtime.collation.CodepointCollator;
import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.xdbc.Context;

public class TokenComparator {
  public TokenComparator(Context ctx, Context staticCtx, CodepointCollator collator) {
  }

  public int compare(AtomicToken a, AtomicToken b) {
    return 0;
  }
}
