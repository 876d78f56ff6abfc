// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.sequences;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import oracle.xml.xquery.OXQEntity;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.parsers.ParserFactory;
import oracle.xml.xquery.parsers.StAXCursorAdaptor;
import oracle.xml.xquery.streams.Materializer;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.util.MediaType;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/** fn:doc: a document from an entity's data. */
public class Doc {
  /**
   * The document in the entity's data: an XMLStreamReader (used as it is), or XML in an
   * InputStream, Reader, String, byte[] or Source, parsed with the media type's charset when it
   * names one; the binary token form when the media type is the csx one. Entity property 0
   * set to 0 drops whitespace-only text. The data is taken now; the parse runs as the iterator
   * is read.
   */
  public static Doc.DocumentResult createDocumentIterator(OXQEntity entity, String baseURI, Context ctx, Context staticCtx, TokenFactory tf, XQuerySourceLocation loc, boolean b) throws XQueryException {
    Object data = entity.getData();
    String mediaType = entity.getMediaType();
    Integer nodes = entity.getProperty(0);
    boolean strip = nodes != null && nodes == 0;
    try {
      if (mediaType != null && mediaType.startsWith(MediaType.Base.ORACLE_CSX.toString())) {
        InputStream in = data instanceof byte[] ? new ByteArrayInputStream((byte[]) data) : (InputStream) data;
        return result(Materializer.createTokenIterator(ctx, staticCtx, tf, in, loc, false));
      }
      XMLStreamReader reader;
      if (data instanceof XMLStreamReader) {
        reader = (XMLStreamReader) data;
      } else {
        XMLInputFactory factory = ParserFactory.getFactory(ctx != null ? ctx : staticCtx);
        Charset charset = charset(mediaType);
        if (data instanceof byte[]) {
          data = new ByteArrayInputStream((byte[]) data);
        } else if (data instanceof CharSequence) {
          data = new StringReader(data.toString());
        }
        if (data instanceof InputStream && charset != null) {
          data = new InputStreamReader((InputStream) data, charset);
        }
        if (data instanceof InputStream) {
          reader = factory.createXMLStreamReader(baseURI, (InputStream) data);
        } else if (data instanceof Reader) {
          reader = factory.createXMLStreamReader(baseURI, (Reader) data);
        } else {
          reader = factory.createXMLStreamReader((Source) data);
        }
      }
      return result(new StAXCursorAdaptor(reader, baseURI, strip, ctx != null ? ctx : staticCtx, tf, loc));
    } catch (XMLStreamException | java.io.IOException | RuntimeException e) {
      throw StAXCursorAdaptor.error(e, baseURI, loc);
    }
  }

  /** The charset parameter of a media type, or null. */
  private static Charset charset(String mediaType) {
    if (mediaType == null) {
      return null;
    }
    for (String p : mediaType.split(";")) {
      String[] kv = p.trim().split("=", 2);
      if (kv.length == 2 && kv[0].trim().equalsIgnoreCase("charset")) {
        return Charset.forName(kv[1].trim().replace("\"", ""));
      }
    }
    return null;
  }

  private static DocumentResult result(final TokenIterator it) {
    return new DocumentResult() {
      public TokenIterator getIterator() {
        return it;
      }
    };
  }

  public static interface DocumentResult {
    TokenIterator getIterator();
  }
}
