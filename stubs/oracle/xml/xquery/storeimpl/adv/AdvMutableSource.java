// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.storeimpl.adv;

import oracle.xml.xquery.runtime.uri.AnyURI;
import oracle.xml.xquery.store.DataSourceIdManager;

public class AdvMutableSource extends AdvSource {
  public AdvMutableSource(DataSourceIdManager idm, int id, AnyURI docURI) {
  }
}
