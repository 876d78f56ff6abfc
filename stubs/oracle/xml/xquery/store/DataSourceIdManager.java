// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.store;

/** Hands out the ids of node stores, so that nodes of different documents are told apart. */
public class DataSourceIdManager {
  private int lastId;

  public DataSourceIdManager() {
  }

  public synchronized int create() {
    return ++lastId;
  }
}
