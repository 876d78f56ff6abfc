// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.tokens;

public interface NodeToken extends Token {
  Identifier getID();

  public default StringToken getInfoSetTypeName() {
    return null;
  }
}
