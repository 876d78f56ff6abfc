// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.exceptions;

import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.util.Namespace;

/** An error raised while a query runs. */
public class XQueryDynamicException extends XQueryException {
  private static final long serialVersionUID = 1L;

  public static final XQueryDynamicException BAD_WHITESPACE_CONFIGURATION = new XQueryDynamicException(Namespace.ORA_ERR.createQName("XQDY0101"), null);
  public static final XQueryDynamicException COLLATION_UNSUP = new XQueryDynamicException(Namespace.ORA_ERR.createQName("FOCH0002"), null);
  public static final XQueryDynamicException GET_RSRC_ERROR = new XQueryDynamicException(Namespace.ORA_ERR.createQName("FODC0002"), null);
  public static final XQueryDynamicException PARSE_ERROR = new XQueryDynamicException(Namespace.ORA_ERR.createQName("FODC0006"), null);
  public static final XQueryDynamicException NUMERIC_OVERFLOW = new XQueryDynamicException(Namespace.ORA_ERR.createQName("FOAR0002"), null);

  protected XQueryDynamicException(QNameToken code, String description) {
    super(code, description);
  }

  protected XQueryDynamicException(QNameToken code, String description, XQueryException cause, XQuerySourceLocation sourceLoc) {
    super(code, description, cause, sourceLoc);
  }

  @Override
  protected XQueryException create(QNameToken code, String description, XQuerySourceLocation sourceLoc) {
    return new XQueryDynamicException(code, description, null, sourceLoc);
  }
}
