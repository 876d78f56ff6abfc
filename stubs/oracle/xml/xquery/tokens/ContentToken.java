// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.tokens;

/** A processing instruction (target and data) or a comment (data only, no target). */
public interface ContentToken extends NodeToken {
  QNameToken getTarget();

  StringToken getData();
}
