// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.xdbc.iterators;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.tokens.Token;

/**
 * A view of exactly one item of another iterator: the next atomic token, or a begin token up to
 * its matching end. It never reads past the item, nor an end token that closes an enclosing
 * container of the source.
 */
public class ItemIterator implements TokenIterator {
  private TokenIterator source;
  private int depth;
  private boolean started;
  private boolean done;
  private boolean open;

  public ItemIterator() {
  }

  /** Restricts this iterator to the next item of the source. */
  public void bind(TokenIterator source) {
    this.source = source;
    depth = 0;
    started = false;
    done = source == null;
  }

  /** Skips what is left of the item. */
  public void exhaust() throws XQueryException {
    while (next() != null) {
    }
  }

  public void open() throws XQueryException {
    open = true;
  }

  public Token next() throws XQueryException {
    if (peekNext() == null) {
      return null;
    }
    Token t = source.next();
    started = true;
    if (Token.Kind.isBegin(t.getKind())) {
      depth++;
    } else if (Token.Kind.isEnd(t)) {
      depth--;
    }
    done = depth == 0;
    return t;
  }

  public boolean hasNext() throws XQueryException {
    return peekNext() != null;
  }

  public Token peekNext() throws XQueryException {
    if (done) {
      return null;
    }
    Token t = source.peekNext();
    if (t == null || (!started && Token.Kind.isEnd(t))) {
      done = true;
      return null;
    }
    return t;
  }

  public void close() throws XQueryException {
    open = false;
  }

  public boolean isOpen() {
    return open;
  }

  public void skipToNextNode() throws XQueryException {
    int target = depth - 1;
    while (depth > target && depth > 0 && next() != null) {
    }
  }

  public void skipItems(long maxItemCount) throws XQueryException {
    for (long i = 0; i < maxItemCount; i++) {
      Token t = peekNext();
      if (t == null || Token.Kind.isEnd(t)) {
        return;
      }
      int base = depth;
      next();
      while (depth > base && next() != null) {
      }
    }
  }

  public TokenIterator clone(CloningContext cc) throws CloneNotSupportedException {
    ItemIterator clone = new ItemIterator();
    if (source != null) {
      clone.bind(cc.getCloneFor(source));
    }
    return clone;
  }
}
