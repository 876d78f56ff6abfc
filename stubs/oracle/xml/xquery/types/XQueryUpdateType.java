// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.types;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The update type of an expression: NONE (not updating) or PUT (fn:put). An extension of PUT
 * carries product objects (e.g. the details of each put operator); union() joins them.
 */
public class XQueryUpdateType {
  public static final XQueryUpdateType NONE = new XQueryUpdateType("none", null, Collections.emptySet());
  public static final XQueryUpdateType PUT = new XQueryUpdateType("put", null, Collections.emptySet());

  private final String name;
  private final XQueryUpdateType base;
  private final Set<Object> extension;

  private XQueryUpdateType(String name, XQueryUpdateType base, Set<Object> extension) {
    this.name = name;
    this.base = base;
    this.extension = extension;
  }

  /** base carrying the extension object. */
  public static XQueryUpdateType extensionOf(XQueryUpdateType base, Object extension) {
    XQueryUpdateType primitive = base.base != null ? base.base : base;
    Set<Object> ext = new LinkedHashSet<>(base.extension);
    ext.add(extension);
    return new XQueryUpdateType(primitive.name, primitive, Collections.unmodifiableSet(ext));
  }

  /** The update type of an expression doing both: NONE is neutral, extensions are joined. */
  public static XQueryUpdateType union(XQueryUpdateType a, XQueryUpdateType b) {
    if (a == null || a == NONE) {
      return b;
    }
    if (b == null || b == NONE) {
      return a;
    }
    XQueryUpdateType result = a;
    for (Object o : b.extension) {
      result = extensionOf(result, o);
    }
    return result;
  }

  /** The extension objects (empty for NONE and PUT). */
  public Set getExtension() {
    return extension;
  }

  /** True for PUT, the primitive updating type without extension. */
  public boolean isPrimitive() {
    return this == PUT;
  }

  public boolean isSubtypeOf(XQueryUpdateType t) {
    if (this == t) {
      return true;
    }
    XQueryUpdateType mine = base != null ? base : this;
    XQueryUpdateType theirs = t.base != null ? t.base : t;
    return mine == theirs && mine != NONE && extension.containsAll(t.extension);
  }

  @Override
  public String toString() {
    return extension.isEmpty() ? name : name + extension;
  }
}
