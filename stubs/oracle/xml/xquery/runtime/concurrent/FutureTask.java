// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.concurrent;

public class FutureTask<T> implements Task<T> {
  public FutureTask(java.util.concurrent.Future<T> future) {
  }
}
