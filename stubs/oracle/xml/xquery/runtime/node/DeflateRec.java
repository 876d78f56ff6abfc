// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.node;

import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/** Expands compact node references into full token streams. */
public class DeflateRec {
  /** The stand-in's nodes are always full token streams, so the iterator is returned as it is. */
  public static TokenIterator wrap(TokenIterator it) {
    return it;
  }
}
