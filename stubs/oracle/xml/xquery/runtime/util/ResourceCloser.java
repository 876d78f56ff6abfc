// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQueryRuntimeSystemException;

/**
 * Closes registered resources when their scope ends: scopes nest (beginScope/endScope, e.g. one
 * per record), and resources registered outside any scope wait for closeAll() at the end of the
 * query (close()). Resources are closed in reverse order of registration.
 */
public class ResourceCloser {
  private final Deque<List<CloseableResource>> scopes = new ArrayDeque<>();

  public ResourceCloser() {
    scopes.push(new ArrayList<CloseableResource>());
  }

  public synchronized void beginScope() {
    scopes.push(new ArrayList<CloseableResource>());
  }

  /** Closes the resources of the innermost scope and leaves it. */
  public void endScope() throws XQueryException {
    List<CloseableResource> list;
    synchronized (this) {
      if (scopes.size() > 1) {
        list = scopes.pop();
      } else {
        list = new ArrayList<>(scopes.peek());
        scopes.peek().clear();
      }
    }
    close(list);
  }

  /** Closes every resource still registered, innermost scope first. */
  public void close() throws XQueryException {
    while (true) {
      synchronized (this) {
        if (scopes.size() == 1 && scopes.peek().isEmpty()) {
          return;
        }
      }
      endScope();
    }
  }

  public synchronized void registerResource(CloseableResource r) {
    scopes.peek().add(r);
  }

  /** Closes these resources now and forgets them; a failure is thrown unchecked. */
  public void closeResource(CloseableResource... resources) {
    List<CloseableResource> list = new ArrayList<>();
    synchronized (this) {
      for (int i = resources.length - 1; i >= 0; i--) {
        CloseableResource resource = resources[i];
        for (List<CloseableResource> scope : scopes) {
          scope.removeIf(r -> r == resource);
        }
        list.add(resource);
      }
    }
    try {
      closeInOrder(list);
    } catch (XQueryException e) {
      throw new XQueryRuntimeSystemException(e);
    }
  }

  private static void close(List<CloseableResource> list) throws XQueryException {
    List<CloseableResource> reversed = new ArrayList<>(list);
    java.util.Collections.reverse(reversed);
    closeInOrder(reversed);
  }

  private static void closeInOrder(List<CloseableResource> list) throws XQueryException {
    XQueryException error = null;
    RuntimeException unchecked = null;
    for (CloseableResource r : list) {
      try {
        r.close();
      } catch (XQueryException e) {
        error = error == null ? e : error;
      } catch (RuntimeException e) {
        unchecked = unchecked == null ? e : unchecked;
      }
    }
    if (error != null) {
      throw error;
    }
    if (unchecked != null) {
      throw unchecked;
    }
  }
}
