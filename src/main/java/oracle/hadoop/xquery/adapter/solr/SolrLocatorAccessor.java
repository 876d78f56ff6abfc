package oracle.hadoop.xquery.adapter.solr;

import org.kitesdk.morphline.api.MorphlineContext;
import org.kitesdk.morphline.solr.SolrLocator;

/**
 * A SolrLocator that can be created with a default morphline context.
 */
public final class SolrLocatorAccessor extends SolrLocator {
  /**
   * Lets OXHSolrMapper build a locator without a morphline context of its own.
   */
  public SolrLocatorAccessor() {
    super(new MorphlineContext.Builder().build());
  }
}
