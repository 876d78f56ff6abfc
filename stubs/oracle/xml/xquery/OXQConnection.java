// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery;

import oracle.xml.xquery.xqjimpl.OXQCStaticContext;

public interface OXQConnection {
  void setModuleStaticContext(OXQCStaticContext sc) throws javax.xml.xquery.XQException;
}
