// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.tokens;

public interface QNameToken extends AtomicToken {
  String getName();

  String canonicalString();

  String getPrefix();

  String getURI();

  QNameToken asQNameToken();

  javax.xml.namespace.QName asQName();
}
