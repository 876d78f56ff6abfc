// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.tokens;

import java.util.Collections;
import java.util.List;

/** Namespace bindings in scope of an element. */
public interface NamespaceBindings {
  /** The bindings, innermost first (a prefix may repeat: the first one counts). */
  default List<NamespaceBinding> getBindings() {
    return Collections.emptyList();
  }
}
