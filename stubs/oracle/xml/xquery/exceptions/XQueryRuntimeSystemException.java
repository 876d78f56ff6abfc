// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.exceptions;

/** Carries a query error through code that cannot throw checked exceptions. */
public class XQueryRuntimeSystemException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public XQueryRuntimeSystemException(XQueryException cause) {
    super(cause);
  }

  @Override
  public XQueryException getCause() {
    return (XQueryException) super.getCause();
  }
}
