// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.types;

import java.util.Set;

public class XQueryUpdateType {
  public static final XQueryUpdateType NONE = new XQueryUpdateType();
  public static final XQueryUpdateType PUT = new XQueryUpdateType();

  public static XQueryUpdateType extensionOf(XQueryUpdateType base, Object extension) {
    return null;
  }

  public Set getExtension() {
    return null;
  }

  public boolean isPrimitive() {
    return false;
  }

  public boolean isSubtypeOf(XQueryUpdateType t) {
    return false;
  }
}
