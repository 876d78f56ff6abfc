// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.tuple;

import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/** Expands compact tuple references into streamed tuples (16388 ... 2 ... 8196). */
public class DeflateTuples {
  /** The stand-in's tuples are always streamed, so the iterator is returned as it is. */
  public static TokenIterator wrap(TokenIterator it) {
    return it;
  }
}
