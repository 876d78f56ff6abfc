// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.xdbc;

/** What a connection is used for: a plain query, or one role in a MapReduce run. */
public enum ConnectionMode {
  DEFAULT, MAPREDUCE_MASTER, MAPREDUCE_MAPPER, MAPREDUCE_COMBINER, MAPREDUCE_REDUCER;

  public boolean isMapReduce() {
    return this != DEFAULT;
  }
}
