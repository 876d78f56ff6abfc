// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.util;

import java.util.ArrayList;
import java.util.List;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.iterators.GenericIterator;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/** A growable list of tokens; tokens are materialized as they are added. */
public class TokenBuffer {
  private final List<Token> tokens = new ArrayList<>();

  public TokenBuffer() {
  }

  public void add(Token t) {
    tokens.add(t.materialize());
  }

  public void clear() {
    tokens.clear();
  }

  /** Adds the remaining tokens of the (open) iterator. */
  public void addAll(TokenIterator it) throws XQueryException {
    for (Token t; (t = it.next()) != null;) {
      add(t);
    }
  }

  public int size() {
    return tokens.size();
  }

  public Token get(int i) {
    return tokens.get(i);
  }

  /** A new, unopened iterator over the tokens held now and added later. */
  public TokenIterator iterator() {
    return new BufferIterator(this);
  }

  private static final class BufferIterator extends GenericIterator {
    private final TokenBuffer buffer;
    private int pos;

    BufferIterator(TokenBuffer buffer) {
      this.buffer = buffer;
    }

    @Override
    public void open() throws XQueryException {
      pos = 0;
      super.open();
    }

    protected Token fetchNext() {
      return pos < buffer.size() ? buffer.get(pos++) : null;
    }

    public TokenIterator clone(CloningContext cc) {
      return new BufferIterator(buffer);
    }
  }
}
