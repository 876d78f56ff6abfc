// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.sequences;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import javax.xml.xquery.XQException;
import oracle.xml.xquery.OXQEntity;
import oracle.xml.xquery.OXQEntityKind;
import oracle.xml.xquery.OXQEntityResolver;
import oracle.xml.xquery.OXQEntityResolverRequestOptions;
import oracle.xml.xquery.exceptions.XQueryDynamicException;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.parsers.ParserFactory;
import oracle.xml.xquery.resolvers.XQueryEntityLocator;
import oracle.xml.xquery.util.IOTools;
import oracle.xml.xquery.xdbc.Context;

/** fn:unparsed-text: a text resource found through the entity resolver (TEXT), else opened as a URL. */
public class UnparsedText {
  public static UnparsedText.TextResource resolveText(String uri, Object a, Context ctx, Object b, Object c) throws XQueryException {
    try {
      OXQEntityResolver resolver = ParserFactory.resolver(ctx);
      OXQEntity entity = resolver == null ? null
          : resolver.resolveEntity(OXQEntityKind.TEXT, new XQueryEntityLocator(null, uri), new OXQEntityResolverRequestOptions());
      if (entity == null) {
        InputStream in = URI.create(uri).toURL().openStream();
        entity = new OXQEntity(in);
        entity.enlistCloseable(in);
      }
      return new TextResource(entity);
    } catch (XQException | IOException | IllegalArgumentException e) {
      throw XQueryDynamicException.GET_RSRC_ERROR.create(e, uri, e.toString());
    }
  }

  public static class TextResource {
    private final OXQEntity entity;

    TextResource(OXQEntity entity) {
      this.entity = entity;
    }

    /** The text, read as UTF-8 when the entity holds bytes. */
    public java.io.Reader getReader() throws java.io.IOException {
      Object data = entity.getData();
      if (data instanceof Reader) {
        return (Reader) data;
      }
      if (data instanceof CharSequence) {
        return new StringReader(data.toString());
      }
      // Bytes are always read as UTF-8 in this stub, whereas fn:unparsed-text also takes the
      // encoding from its encoding argument, a byte order mark or the media type.
      return new InputStreamReader((InputStream) data, IOTools.UTF_8);
    }

    public OXQEntity getEntity() {
      return entity;
    }
  }
}
