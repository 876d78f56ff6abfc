// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.exceptions;

/** A position in a query or module: its URI, and line and column when known (0 otherwise). */
public class XQuerySourceLocation implements java.io.Serializable {
  private static final long serialVersionUID = 1L;

  private final String uri;
  private int line;
  private int column;

  public XQuerySourceLocation(String uri) {
    this.uri = uri;
  }

  public String uri() {
    return uri;
  }

  public int line() {
    return line;
  }

  public int column() {
    return column;
  }

  public void setLineColumn(int line, int column) {
    this.line = line;
    this.column = column;
  }

  @Override
  public String toString() {
    return uri + ":" + line + ":" + column;
  }
}
