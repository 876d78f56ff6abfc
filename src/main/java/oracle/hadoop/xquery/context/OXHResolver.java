package oracle.hadoop.xquery.context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLStreamHandlerFactory;
import java.util.regex.Pattern;

import javax.xml.transform.stream.StreamSource;
import javax.xml.xquery.XQException;

import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.parsers.OXHInputFactory;
import oracle.xml.xquery.OXQEntity;
import oracle.xml.xquery.OXQEntityKind;
import oracle.xml.xquery.OXQEntityLocator;
import oracle.xml.xquery.OXQEntityResolver;
import oracle.xml.xquery.OXQEntityResolverRequestOptions;
import oracle.xml.xquery.exceptions.XQueryDynamicException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FsUrlStreamHandlerFactory;

/**
 * OXH resolver used to resolve all entities but collection URIs. It uses
 * FileSystem protocol to translate URIs into streams.
 */
public final class OXHResolver extends OXQEntityResolver
{
  /**
   * Module names may contain only word characters, hyphens and slashes. Dots are excluded, so a
   * name can never contain "..".
   */
  private static final Pattern MODULE_NAME_PATTERN =
    Pattern.compile("[\\w\\-/]+");
  
  /**
   * Factory used to create HDFS streams.
   */
  private final URLStreamHandlerFactory m_fsStreamHandlerFactory;

  /**
   * When true, XML external entities are resolved.
   */
  private final boolean m_allowExternalEntities;

  /**
   * Creates new OXHResolver instance.
   * 
   * @param conf The configuration used to resolve paths.
   */
  public OXHResolver(final Configuration conf) {
    super();
    m_fsStreamHandlerFactory = new FsUrlStreamHandlerFactory(conf);
    // External entities stay disabled unless this property is explicitly set to true.
    m_allowExternalEntities =
      conf.getBoolean(OXHConfiguration.P_EXTERNAL_ENTITIES, false);
  }

  @Override
  public OXQEntity resolveEntity(OXQEntityKind kind,
                                 OXQEntityLocator locator,
                                 OXQEntityResolverRequestOptions options)
    throws XQException, IOException {
    switch (kind) {
    // XQuery library module resolver
    case MODULE:
      // Only imports without a location hint are looked up here. An import with an explicit system
      // id falls through to null for the other resolvers.
      if (locator.getSystemId() == null) {
        URI oxhuri = OXHContext.getOXHURI(locator.getNamespace());
        if (oxhuri != null) {
          String moduleName = oxhuri.getSchemeSpecificPart();
          if (MODULE_NAME_PATTERN.matcher(moduleName).matches()) {
            // For example, namespace "oxh:text" loads the resource "text.xq" from this class's
            // package. A missing resource returns null instead of failing.
            URL url = getClass().getResource(moduleName + ".xq");
            if (url != null) {
              InputStream inputstream = url.openStream();
              OXQEntity xqe = new OXQEntity(new StreamSource(inputstream,
                                                             url.toString()));
              // Make sure close() is called
              xqe.enlistCloseable(inputstream);
              return xqe;
            }
          }
        }
      }
      break;
    // Collations resolver
    case COLLATION:
      String cc = locator.getSystemId();
      // Only codepoint collation
      if (!"http://www.w3.org/2005/xpath-functions/collation/codepoint".
          equals(cc)) {
        // Any collation other than codepoint fails here, so other resolvers never see it.
        throw XQueryDynamicException.COLLATION_UNSUP.create(cc);
      }
      break;
      // XML parser factory
    case XML_PARSER_FACTORY:
      OXHInputFactory factory =
        new OXHInputFactory(m_fsStreamHandlerFactory);
      OXQEntity xqe = new OXQEntity(factory);
      xqe.setProperty(0, 0);
      return xqe;
    // XML external entities
    case XML_ENTITY:
      if (!m_allowExternalEntities) {
        // Throwing instead of returning null keeps the other resolvers from loading the entity.
        throw OXHException.OXH0036.create();
      }
      break;
    default:
      break;
    }
    return null;
  }
}
