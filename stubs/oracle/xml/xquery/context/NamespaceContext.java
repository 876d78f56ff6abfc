// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.context;

import java.util.ArrayList;
import java.util.List;
import oracle.xml.xquery.tokens.NamespaceBinding;
import oracle.xml.xquery.tokens.NamespaceBindings;

/** Namespace bindings of one scope, in front of those of the enclosing scope (the parent). */
public class NamespaceContext implements NamespaceBindings {
  private final NamespaceContext parent;
  private final List<NamespaceBinding> bindings;

  private NamespaceContext(NamespaceContext parent, int capacity) {
    this.parent = parent;
    this.bindings = new ArrayList<>(Math.max(capacity, 1));
  }

  public static NamespaceContext newInstance(NamespaceContext parent) {
    return new NamespaceContext(parent, 4);
  }

  public static NamespaceContext newInstance(NamespaceContext parent, int capacity) {
    return new NamespaceContext(parent, capacity);
  }

  public void addNamespace(NamespaceBinding ns) {
    bindings.add(ns);
  }

  /** The binding of the prefix ("" for the default namespace) in scope, or null. */
  public NamespaceBinding getNamespace(String prefix) {
    String p = prefix == null ? "" : prefix;
    for (NamespaceBinding b : getBindings()) {
      if (p.equals(b.getPrefix() == null ? "" : b.getPrefix())) {
        return b;
      }
    }
    return null;
  }

  /** This scope's bindings, last added first, then the parent's. */
  public List<NamespaceBinding> getBindings() {
    List<NamespaceBinding> all = new ArrayList<>();
    for (int i = bindings.size() - 1; i >= 0; i--) {
      all.add(bindings.get(i));
    }
    if (parent != null) {
      all.addAll(parent.getBindings());
    }
    return all;
  }
}
