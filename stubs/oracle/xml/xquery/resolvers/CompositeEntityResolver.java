// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.resolvers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import oracle.xml.xquery.OXQEntity;
import oracle.xml.xquery.OXQEntityKind;
import oracle.xml.xquery.OXQEntityLocator;
import oracle.xml.xquery.OXQEntityResolver;
import oracle.xml.xquery.OXQEntityResolverRequestOptions;

/** Asks its resolvers in order; the first entity that is not null is the answer. */
public class CompositeEntityResolver extends OXQEntityResolver {
  private final List<OXQEntityResolver> resolvers;

  private CompositeEntityResolver(List<OXQEntityResolver> resolvers) {
    this.resolvers = new ArrayList<>(resolvers);
  }

  public static CompositeEntityResolver create(List<OXQEntityResolver> resolvers) {
    return new CompositeEntityResolver(resolvers);
  }

  public OXQEntity resolveEntity(OXQEntityKind kind, OXQEntityLocator locator, OXQEntityResolverRequestOptions options)
      throws javax.xml.xquery.XQException, IOException {
    for (OXQEntityResolver r : resolvers) {
      OXQEntity e = r.resolveEntity(kind, locator, options);
      if (e != null) {
        return e;
      }
    }
    return null;
  }
}
