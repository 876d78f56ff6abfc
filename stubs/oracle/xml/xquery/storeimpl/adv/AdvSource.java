// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.storeimpl.adv;

import oracle.xml.xquery.adapter.sax.SAXContentHandler;
import oracle.xml.xquery.tokens.BeginDocumentToken;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

public class AdvSource {
  protected AdvSource() {
  }

  public AdvSource.AdvTokenHandler getHandler() {
    return null;
  }

  public TokenIterator getIterator() {
    return null;
  }

  public abstract static class AdvTokenHandler implements SAXContentHandler<BeginDocumentToken, AdvStoreElementToken> {
    public abstract void text(char[] chars);
  }
}
