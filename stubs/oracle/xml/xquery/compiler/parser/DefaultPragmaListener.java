// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler.parser;

import oracle.xml.xquery.OXQOptions;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.xdbc.XQueryPragmaListener;
import oracle.xml.xquery.xqjimpl.OXQCAnnotations;

public class DefaultPragmaListener implements XQueryPragmaListener {
  public DefaultPragmaListener() {
  }

  public void pragma(int streamIndex, String pragma, String content, XQuerySourceLocation loc) throws XQueryException {
  }

  public void configureOperator(Operator operator, OXQOptions options, OXQCAnnotations annotations) throws XQueryException {
  }
}
