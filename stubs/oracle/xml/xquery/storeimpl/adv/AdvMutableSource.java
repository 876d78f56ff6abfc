// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.storeimpl.adv;

import oracle.xml.xquery.runtime.uri.AnyURI;
import oracle.xml.xquery.store.DataSourceIdManager;

/**
 * A node store filled through its handler (getHandler()) and read with getIterator(). The id
 * and document URI of the real store are not needed: identifiers are per source object, and the
 * document URI is the one given to the handler's beginDocument.
 */
public class AdvMutableSource extends AdvSource {
  public AdvMutableSource(DataSourceIdManager idm, int id, AnyURI docURI) {
  }
}
