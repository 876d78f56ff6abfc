// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.concurrent;

/** A scheduled computation that can be waited for. */
public interface Task<T> {
  /** Waits for the end of the computation and returns its result. */
  T get() throws InterruptedException, java.util.concurrent.ExecutionException;
}
