// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.context;

import oracle.xml.xquery.tokens.NamespaceBinding;
import oracle.xml.xquery.tokens.NamespaceBindings;

public class NamespaceContext implements NamespaceBindings {
  public static NamespaceContext newInstance(NamespaceContext parent) {
    return null;
  }

  public static NamespaceContext newInstance(NamespaceContext parent, int capacity) {
    return null;
  }

  public void addNamespace(NamespaceBinding ns) {
  }

  public NamespaceBinding getNamespace(String prefix) {
    return null;
  }
}
