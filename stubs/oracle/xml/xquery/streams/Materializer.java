// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.streams;

import java.io.DataInputStream;
import oracle.xml.xquery.adapter.beabinxml.TokenByteReader;
import oracle.xml.xquery.adapter.beabinxml.util.AbstractBinaryStore;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.iterators.GenericIterator;
import oracle.xml.xquery.iterators.TokenCreatingIterator;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/** Token iterators over the binary token form (see TokenByteWriter), read up to the end of the data. */
public class Materializer {
  /** The tokens of the stream, read as they are asked for. */
  public static TokenCreatingIterator createTokenIterator(Context ctx, Context staticCtx, TokenFactory tf, java.io.InputStream in, XQuerySourceLocation loc, boolean b) throws XQueryException, java.io.IOException {
    AbstractBinaryStore<java.io.DataInput,java.io.DataOutput> store = new TokenByteReader.DataInputBinaryStore();
    store.reset(new DataInputStream(in), null);
    TokenByteReader reader = new TokenByteReader(false, false);
    reader.reset(store, null);
    return createTokenIterator(ctx, staticCtx, tf, reader, loc);
  }

  /** The tokens the reader reads from where it stands. */
  public static TokenCreatingIterator createTokenIterator(Context ctx, Context staticCtx, TokenFactory tf, TokenByteReader reader, XQuerySourceLocation loc) throws XQueryException {
    ReaderIterator it = new ReaderIterator(ctx, staticCtx, reader);
    it.setTokenFactory(tf != null ? tf : BasicTokenFactory.INSTANCE);
    it.setSourceLocation(loc);
    return it;
  }

  private static final class ReaderIterator extends GenericIterator {
    private final TokenByteReader reader;

    ReaderIterator(Context ctx, Context staticCtx, TokenByteReader reader) {
      super(ctx, staticCtx);
      this.reader = reader;
    }

    @Override
    public void setTokenFactory(TokenFactory factory) {
      super.setTokenFactory(factory);
      if (reader != null) {
        reader.setTokenFactory(factory);
      }
    }

    protected Token fetchNext() throws XQueryException {
      reader.nextToken();
      return reader.getToken();
    }

    public TokenIterator clone(CloningContext cc) throws CloneNotSupportedException {
      throw new CloneNotSupportedException();
    }
  }
}
