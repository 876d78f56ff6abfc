// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.xdbcimpl;

import oracle.xml.xquery.OXQEntity;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.xdbc.Connection;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.PreparedStatement;
import oracle.xml.xquery.xqjimpl.OXQCStaticContext;

public abstract class XDBCConnection implements Connection {
  public Context createStatementContext(OXQEntity body, OXQCStaticContext sc) throws XQueryException {
    return null;
  }

  public PreparedStatement prepareStatement(OXQEntity body, Context sc) throws XQueryException {
    return null;
  }
}
