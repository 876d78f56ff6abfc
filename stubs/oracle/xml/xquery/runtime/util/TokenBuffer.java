// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.util;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

public class TokenBuffer {
  private final java.util.List<Token> tokens = new java.util.ArrayList<>();

  public TokenBuffer() {
  }

  public void add(Token t) {
    tokens.add(t);
  }

  public void clear() {
    tokens.clear();
  }

  public void addAll(TokenIterator it) throws XQueryException {
  }

  public int size() {
    return tokens.size();
  }

  public Token get(int i) {
    return tokens.get(i);
  }

  public TokenIterator iterator() {
    return null;
  }
}
