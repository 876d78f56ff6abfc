// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.strings;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.ContentToken;
import oracle.xml.xquery.tokens.TextToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/** String values of tokens. */
public class StringValue {
  /** The string value carried by one token: an atomic's lexical form, a text's content, a comment's or PI's data; else null. */
  public static String of(Token t) {
    if (Token.Kind.isSimple(t)) {
      return ((AtomicToken) t).serialize();
    }
    switch (t.getKind()) {
      case Token.Kind.TEXT:
        return ((TextToken) t).getContent().getStringValue();
      case Token.Kind.COMMENT:
      case Token.Kind.PI:
        return ((ContentToken) t).getData().getStringValue();
      default:
        return null;
    }
  }

  public static class Attribute {
    /**
     * Reads an attribute's value tokens, the iterator standing just after its begin token, up to
     * and including its end token; returns the value.
     */
    public static String getStringValue(TokenIterator it) throws XQueryException {
      StringBuilder sb = new StringBuilder();
      for (Token t; (t = it.next()) != null && t.getKind() != Token.Kind.END_ATTRIBUTE;) {
        String s = of(t);
        if (s != null) {
          sb.append(s);
        }
      }
      return sb.toString();
    }
  }
}
