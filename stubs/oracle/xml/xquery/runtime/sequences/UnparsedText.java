// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.sequences;

import oracle.xml.xquery.OXQEntity;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.xdbc.Context;

public class UnparsedText {
  public static UnparsedText.TextResource resolveText(String uri, Object a, Context ctx, Object b, Object c) throws XQueryException {
    return null;
  }

  public static class TextResource {
    public java.io.Reader getReader() throws java.io.IOException {
      return null;
    }

    public OXQEntity getEntity() {
      return null;
    }
  }
}
