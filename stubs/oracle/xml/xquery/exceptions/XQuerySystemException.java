// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.exceptions;

import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.util.Namespace;

/** An error of the engine itself rather than of the query. */
public class XQuerySystemException extends XQueryException {
  private static final long serialVersionUID = 1L;

  public static final XQuerySystemException RT_INTERRUPT = ex("XQRT0001", "The query was interrupted");
  public static final XQuerySystemException RT_USER_TERMINATED = ex("XQRT0002", "The query was stopped");

  protected XQuerySystemException(QNameToken code, String description, XQueryException cause, XQuerySourceLocation sourceLoc) {
    super(code, description, cause, sourceLoc);
  }

  private static XQuerySystemException ex(String code, String pattern) {
    return new XQuerySystemException(Namespace.ORA_ERR.createQName(code), pattern, null, null);
  }

  @Override
  protected XQueryException create(QNameToken code, String description, XQuerySourceLocation sourceLoc) {
    return new XQuerySystemException(code, description, null, sourceLoc);
  }
}
