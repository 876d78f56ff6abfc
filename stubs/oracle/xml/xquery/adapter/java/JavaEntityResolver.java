// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.adapter.java;

import oracle.xml.xquery.OXQEntity;
import oracle.xml.xquery.OXQEntityKind;
import oracle.xml.xquery.OXQEntityLocator;
import oracle.xml.xquery.OXQEntityResolver;
import oracle.xml.xquery.OXQEntityResolverRequestOptions;
import oracle.xml.xquery.xqjimpl.OXQCDataFactory;

/**
 * Resolves the classes of Java-bound external functions (EXTERNAL_FUNCTION; system id
 * "pkg.Class" or "pkg.Class#method") with its class loader; the entity's data is the Class.
 */
public class JavaEntityResolver extends OXQEntityResolver {
  private final ClassLoader loader;
  private final OXQCDataFactory dataFactory;

  public JavaEntityResolver(ClassLoader loader, OXQCDataFactory df) {
    this.loader = loader;
    this.dataFactory = df;
  }

  public OXQCDataFactory getDataFactory() {
    return dataFactory;
  }

  public OXQEntity resolveEntity(OXQEntityKind k, OXQEntityLocator l, OXQEntityResolverRequestOptions o) {
    if (k != OXQEntityKind.EXTERNAL_FUNCTION || l.getSystemId() == null) {
      return null;
    }
    String name = l.getSystemId();
    int hash = name.indexOf('#');
    try {
      return new OXQEntity(Class.forName(hash < 0 ? name : name.substring(0, hash), true, loader));
    } catch (ClassNotFoundException e) {
      return null;
    }
  }
}
