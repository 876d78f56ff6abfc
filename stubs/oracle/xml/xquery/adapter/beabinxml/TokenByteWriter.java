// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.adapter.beabinxml;

import oracle.xml.xquery.adapter.beabinxml.util.AbstractBinaryStore;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.tokens.Token;

public class TokenByteWriter {
  public void reset(AbstractBinaryStore store) throws XQueryException {
  }

  public void writeToken(Token t) throws XQueryException {
  }

  public static class DataOutputBinaryStore extends AbstractBinaryStore<java.io.DataInput,java.io.DataOutput> {
    public DataOutputBinaryStore() {
    }
  }
}
