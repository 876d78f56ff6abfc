// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.serialization;

import oracle.xml.xquery.iterators.GenericIterator;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

public class SequenceNormalizer extends GenericIterator {
  private final TokenIterator input;

  public SequenceNormalizer(TokenIterator input) {
    this.input = input;
  }

  protected Token fetchNext() {
    return null;
  }

  public TokenIterator clone(CloningContext cc) {
    return null;
  }
}
