// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.adapter.java;

import oracle.xml.xquery.OXQEntity;
import oracle.xml.xquery.OXQEntityKind;
import oracle.xml.xquery.OXQEntityLocator;
import oracle.xml.xquery.OXQEntityResolver;
import oracle.xml.xquery.OXQEntityResolverRequestOptions;
import oracle.xml.xquery.xqjimpl.OXQCDataFactory;

public class JavaEntityResolver extends OXQEntityResolver {
  public JavaEntityResolver(ClassLoader loader, OXQCDataFactory df) {
  }

  public OXQEntity resolveEntity(OXQEntityKind k, OXQEntityLocator l, OXQEntityResolverRequestOptions o) {
    return null;
  }
}
