// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.adapter.beabinxml.util;

public abstract class AbstractBinaryStore<I,O> {
  protected AbstractBinaryStore() {
  }

  public void reset(I input, O output) {
  }
}
