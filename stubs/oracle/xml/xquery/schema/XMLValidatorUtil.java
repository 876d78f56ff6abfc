// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.schema;

import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.QNameToken;

public class XMLValidatorUtil {
  public static final QNameToken XSI_NIL = BasicTokenFactory.INSTANCE.createQName("nil", "http://www.w3.org/2001/XMLSchema-instance");
}
