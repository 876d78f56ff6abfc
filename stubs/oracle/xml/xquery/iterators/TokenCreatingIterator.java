// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.iterators;

import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

public interface TokenCreatingIterator extends TokenIterator {
  void setTokenFactory(TokenFactory factory);

  TokenFactory getTokenFactory();
}
