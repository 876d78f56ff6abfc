// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.tokens;

import oracle.xml.xquery.store.DataSource;

public interface Identifier {
  DataSource getDataSource();
}
