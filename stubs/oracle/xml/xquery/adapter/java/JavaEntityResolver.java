// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.adapter.java;

import oracle.xml.xquery.OXQEntity;
import oracle.xml.xquery.OXQEntityKind;
import oracle.xml.xquery.OXQEntityLocator;
import oracle.xml.xquery.OXQEntityResolver;
import oracle.xml.xquery.OXQEntityResolverRequestOptions;
import oracle.xml.xquery.xqjimpl.OXQCDataFactory;

/**
 * The resolver of Java-bound entities. This engine loads %java:binding classes in its compiler, so
 * none of the kinds it requests (modules, documents, parser factories...) is answered here: the
 * request goes on to the next resolver of the chain.
 */
public class JavaEntityResolver extends OXQEntityResolver {
  public JavaEntityResolver(ClassLoader loader, OXQCDataFactory df) {
  }

  public OXQEntity resolveEntity(OXQEntityKind k, OXQEntityLocator l, OXQEntityResolverRequestOptions o) {
    return null;
  }
}
