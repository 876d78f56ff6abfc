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
  public static final XQueryStaticException MODULE_NOT_FOUND = ex("XQST0059", "Module {0} cannot be found");
  public static final XQueryStaticException SYNTAX_ERROR = ex("XPST0003", "Syntax error: {0}");
  public static final XQueryStaticException UNSUPPORTED = ex("XPST0003", "{0} is not supported by this XQuery engine");
  public static final XQueryStaticException UNDECLARED_FUNCTION = ex("XPST0017", "Function {0} with {1} arguments is not declared");
  public static final XQueryStaticException UNDECLARED_VARIABLE = ex("XPST0008", "Variable {0} is not declared");
  public static final XQueryStaticException UNDECLARED_PREFIX = ex("XPST0081", "Namespace prefix {0} is not declared");
  public static final XQueryStaticException TYPE_ERROR = ex("XPTY0004", "Type error: {0}");

  protected XQueryStaticException(QNameToken code, String description) {
    super(code, description);
  }

  protected XQueryStaticException(QNameToken code, String description, XQueryException cause, XQuerySourceLocation sourceLoc) {
    super(code, description, cause, sourceLoc);
  }

  private static XQueryStaticException ex(String code, String pattern) {
    return new XQueryStaticException(Namespace.ORA_ERR.createQName(code), pattern);
  }

  @Override
  protected XQueryException create(QNameToken code, String description, XQuerySourceLocation sourceLoc) {
    return new XQueryStaticException(code, description, null, sourceLoc);
  }
}
