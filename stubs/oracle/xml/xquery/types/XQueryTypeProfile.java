// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.types;

import oracle.xml.xquery.tokens.QNameToken;

public interface XQueryTypeProfile {
  QNameToken getTypeQName();
}
