// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.concurrent;

/** A Task over a java.util.concurrent.Future. */
public class FutureTask<T> implements Task<T> {
  private final java.util.concurrent.Future<T> future;

  public FutureTask(java.util.concurrent.Future<T> future) {
    this.future = future;
  }

  public T get() throws InterruptedException, java.util.concurrent.ExecutionException {
    return future.get();
  }
}
