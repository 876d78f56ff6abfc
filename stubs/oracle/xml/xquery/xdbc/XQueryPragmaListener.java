// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.xdbc;

import oracle.xml.xquery.OXQOptions;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.xqjimpl.OXQCAnnotations;

public interface XQueryPragmaListener {
  void configureOperator(Operator operator, OXQOptions options, OXQCAnnotations annotations) throws XQueryException;

  void pragma(int streamIndex, String pragma, String content, XQuerySourceLocation loc) throws XQueryException;

  public static interface Factory {
    XQueryPragmaListener createPragmaListener(Context context);
  }
}
