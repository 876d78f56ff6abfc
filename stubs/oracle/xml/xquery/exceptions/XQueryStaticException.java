// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.exceptions;

import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.util.Namespace;

/** An error found while a query is compiled. */
public class XQueryStaticException extends XQueryException {
  private static final long serialVersionUID = 1L;

  public static final XQueryStaticException BAD_FX_ANNOTATION2 = new XQueryStaticException(Namespace.ORA_ERR.createQName("XQST0106"), null);
  public static final XQueryStaticException BAD_QUERY_BODY_CATEGORY = new XQueryStaticException(Namespace.ORA_ERR.createQName("XUST0001"), null);
  public static final XQueryStaticException BAD_QUERY_BODY_UPDATE_TYPE = new XQueryStaticException(Namespace.ORA_ERR.createQName("XUST0002"), null);
  public static final XQueryStaticException CLASS_NOT_FOUND = new XQueryStaticException(Namespace.ORA_ERR.createQName("XQST0059"), null);

  protected XQueryStaticException(QNameToken code, String description) {
    super(code, description);
  }

  protected XQueryStaticException(QNameToken code, String description, XQueryException cause, XQuerySourceLocation sourceLoc) {
    super(code, description, cause, sourceLoc);
  }

  @Override
  protected XQueryException create(QNameToken code, String description, XQuerySourceLocation sourceLoc) {
    return new XQueryStaticException(code, description, null, sourceLoc);
  }
}
