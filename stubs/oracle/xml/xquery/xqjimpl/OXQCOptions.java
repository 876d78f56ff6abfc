// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.xqjimpl;

import oracle.xml.xquery.OXQOptions;

public class OXQCOptions implements OXQOptions {
  public OXQCOptions() {
  }
}
