// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.adapter.beabinxml;

import oracle.xml.xquery.adapter.beabinxml.util.AbstractBinaryStore;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.tokens.AtomicToken;

public class TokenByteReader {
  public TokenByteReader(boolean a, boolean b) {
  }

  public void reset(AbstractBinaryStore store, Object x) throws XQueryException {
  }

  public void nextToken() throws XQueryException {
  }

  public AtomicToken createAtomicToken() throws XQueryException {
    return null;
  }

  public static class DataInputBinaryStore extends AbstractBinaryStore<java.io.DataInput,java.io.DataOutput> {
    public DataInputBinaryStore() {
    }
  }
}
