// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.exceptions;

import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.util.Namespace;

/** An error found while a query is compiled. */
public class XQueryStaticException extends XQueryException {
  private static final long serialVersionUID = 1L;

  public static final XQueryStaticException BAD_FX_ANNOTATION2 = ex("XQST0106", "Annotation {0} takes values of type {1}");
  public static final XQueryStaticException BAD_QUERY_BODY_CATEGORY = ex("XUST0001", "An updating expression is not allowed here");
  public static final XQueryStaticException BAD_QUERY_BODY_UPDATE_TYPE = ex("XUST0002", "A non-updating expression is not allowed here");
  public static final XQueryStaticException CLASS_NOT_FOUND = ex("XQST0059", "Class {0} cannot be found");
  public static final XQueryStaticException UNSUPPORTED = ex("XPST0003", "{0} is not supported by this XQuery engine");

  protected XQueryStaticException(QNameToken code, String description, XQueryException cause, XQuerySourceLocation sourceLoc) {
    super(code, description, cause, sourceLoc);
  }

  private static XQueryStaticException ex(String code, String pattern) {
    return new XQueryStaticException(Namespace.ORA_ERR.createQName(code), pattern, null, null);
  }

  @Override
  protected XQueryException create(QNameToken code, String description, XQuerySourceLocation sourceLoc) {
    return new XQueryStaticException(code, description, null, sourceLoc);
  }
}
