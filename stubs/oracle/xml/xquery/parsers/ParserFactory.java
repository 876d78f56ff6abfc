// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.parsers;

import java.io.IOException;
import java.util.Map;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.xquery.XQException;
import oracle.xml.xquery.OXQEntity;
import oracle.xml.xquery.OXQEntityKind;
import oracle.xml.xquery.OXQEntityResolver;
import oracle.xml.xquery.OXQEntityResolverRequestOptions;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.resolvers.XQueryEntityLocator;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.xdbc.Connection;
import oracle.xml.xquery.xdbc.ConnectionContext;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbcimpl.XDBCConnection;

/**
 * Creates StAX-based XML parsers. The StAX factory is the one the connection's entity resolver
 * gives for XML_PARSER_FACTORY, else the JDK's; external entities are resolved through the
 * entity resolver (XML_ENTITY) before the factory's own resolver.
 */
public class ParserFactory {
  /** The connection context whose factory getFactory made last, and that factory. */
  private static ConnectionContext lastContext;
  private static XMLInputFactory lastFactory;

  private final XMLInputFactory factory;
  private final Context context;

  public ParserFactory(Context ctx, Object x, Map<String,Object> config) {
    context = ctx;
    factory = newFactory(ctx);
    if (config != null) {
      for (Map.Entry<String,Object> e : config.entrySet()) {
        setProperty(factory, e.getKey(), e.getValue());
      }
    }
  }

  /** A parser over the input source's byte stream (or character stream). */
  public StAXCursorAdaptor createParser(Object a, org.xml.sax.InputSource in, Object b, Context ctx, TokenFactory tf, Object c, Object d, boolean e) throws XMLStreamException, XQueryException {
    XMLStreamReader reader = in.getCharacterStream() != null ? factory.createXMLStreamReader(in.getSystemId(), in.getCharacterStream())
        : factory.createXMLStreamReader(in.getSystemId(), in.getByteStream());
    return new StAXCursorAdaptor(reader, in.getSystemId(), false, ctx != null ? ctx : context, tf, null);
  }

  /** The StAX factory for documents parsed in the context (kept for the connection used last). */
  public static synchronized XMLInputFactory getFactory(Context ctx) {
    ConnectionContext cc = ctx == null ? null : ctx.getConnectionContext();
    if (lastFactory == null || cc != lastContext) {
      lastFactory = newFactory(cc);
      lastContext = cc;
    }
    return lastFactory;
  }

  private static XMLInputFactory newFactory(Context ctx) {
    final OXQEntityResolver resolver = resolver(ctx);
    XMLInputFactory f = null;
    if (resolver != null) {
      OXQEntity entity = resolve(resolver, OXQEntityKind.XML_PARSER_FACTORY, null);
      if (entity != null && entity.getData() instanceof XMLInputFactory) {
        f = (XMLInputFactory) entity.getData();
      }
    }
    if (f == null) {
      f = XMLInputFactory.newFactory();
      setProperty(f, XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
    }
    setProperty(f, XMLInputFactory.IS_COALESCING, Boolean.TRUE);
    if (resolver != null) {
      final XMLResolver fallback = f.getXMLResolver();
      setProperty(f, XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.TRUE);
      f.setXMLResolver(new XMLResolver() {
        public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace) throws XMLStreamException {
          String uri = systemID;
          try {
            uri = baseURI == null ? systemID : java.net.URI.create(baseURI).resolve(systemID).toString();
          } catch (IllegalArgumentException e) {
            // keep the system id as it is
          }
          OXQEntity entity;
          try {
            entity = resolver.resolveEntity(OXQEntityKind.XML_ENTITY, new XQueryEntityLocator(null, uri),
                new OXQEntityResolverRequestOptions());
          } catch (XQException | IOException e) {
            throw new XMLStreamException(e.getMessage(), e);
          }
          if (entity != null) {
            return entity.getData();
          }
          return fallback == null ? null : fallback.resolveEntity(publicID, systemID, baseURI, namespace);
        }
      });
    }
    return f;
  }

  /** The connection's entity resolver, or null. */
  public static OXQEntityResolver resolver(Context ctx) {
    ConnectionContext cc = ctx == null ? null : ctx.getConnectionContext();
    Connection con = cc == null ? null : cc.getConnection();
    return con instanceof XDBCConnection ? ((XDBCConnection) con).getEntityResolver() : null;
  }

  private static OXQEntity resolve(OXQEntityResolver resolver, OXQEntityKind kind, String systemId) {
    try {
      return resolver.resolveEntity(kind, new XQueryEntityLocator(null, systemId), new OXQEntityResolverRequestOptions());
    } catch (XQException | IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void setProperty(XMLInputFactory f, String name, Object value) {
    try {
      f.setProperty(name, value);
    } catch (IllegalArgumentException e) {
      // not supported by this StAX implementation
    }
  }
}
