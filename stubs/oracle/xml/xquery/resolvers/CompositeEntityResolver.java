// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.resolvers;

import java.util.List;
import oracle.xml.xquery.OXQEntity;
import oracle.xml.xquery.OXQEntityKind;
import oracle.xml.xquery.OXQEntityLocator;
import oracle.xml.xquery.OXQEntityResolver;
import oracle.xml.xquery.OXQEntityResolverRequestOptions;

public class CompositeEntityResolver extends OXQEntityResolver {
  public static CompositeEntityResolver create(List<OXQEntityResolver> resolvers) {
    return null;
  }

  public OXQEntity resolveEntity(OXQEntityKind k, OXQEntityLocator l, OXQEntityResolverRequestOptions o) {
    return null;
  }
}
