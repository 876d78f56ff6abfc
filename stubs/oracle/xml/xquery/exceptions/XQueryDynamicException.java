// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.exceptions;

import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.util.Namespace;

/** An error raised while a query runs. */
public class XQueryDynamicException extends XQueryException {
  private static final long serialVersionUID = 1L;

  public static final XQueryDynamicException BAD_WHITESPACE_CONFIGURATION = ex("XQDY0101", "Whitespace handling is configured inconsistently");
  public static final XQueryDynamicException COLLATION_UNSUP = ex("FOCH0002", "Unsupported collation {0}");
  public static final XQueryDynamicException GET_RSRC_ERROR = ex("FODC0002", "Cannot read resource {0}: {1}");
  public static final XQueryDynamicException PARSE_ERROR = ex("FODC0006", "Cannot parse {0}: {1}");
  public static final XQueryDynamicException NUMERIC_OVERFLOW = ex("FOAR0002", "Numeric overflow: {0}");
  public static final XQueryDynamicException TYPE_MISMATCH = ex("XPTY0004", "Type error: {0}");
  public static final XQueryDynamicException CAST_INVALID_VALUE = ex("FORG0001", "Invalid value {0} for type {1}");
  public static final XQueryDynamicException SER_BAD_PARAMETER = ex("SEPM0016", "Invalid serialization parameter {0}: {1}");
  public static final XQueryDynamicException SER_NOT_SERIALIZABLE = ex("SENR0001", "{0} cannot be serialized");
  public static final XQueryDynamicException SER_BAD_ENCODING = ex("SESU0007", "Unsupported encoding {0}");

  protected XQueryDynamicException(QNameToken code, String description, XQueryException cause, XQuerySourceLocation sourceLoc) {
    super(code, description, cause, sourceLoc);
  }

  private static XQueryDynamicException ex(String code, String pattern) {
    return new XQueryDynamicException(Namespace.ORA_ERR.createQName(code), pattern, null, null);
  }

  @Override
  protected XQueryException create(QNameToken code, String description, XQuerySourceLocation sourceLoc) {
    return new XQueryDynamicException(code, description, null, sourceLoc);
  }
}
