/*
 * Holds the shared names of the Solr data format: the configuration property prefix, the loader
 * option sub-prefix, and the namespaces for Solr annotations and loader property annotations.
 */
package oracle.hadoop.xquery.adapter.solr;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.xml.xquery.util.Namespace;

public final class SolrConstants {
  /**
   * The configuration property prefix for Solr data format properties.
   */
  public static final String P_SOLR = OXHDataFormat.SOLR.getConfigPropertyPrefix();

  /**
   * Loader option properties are named P_SOLR, then "loader.", then the tool option name.
   */
  public static final String P_SOLR_LOADER = P_SOLR + "loader.";

  public static final Namespace NS_SOLR = OXHDataFormat.SOLR.getNamespaces()[0];
  public static final Namespace NS_SOLR_PROPERTY = OXHDataFormat.SOLR.getAuxiliaryNamespaces()[0];

  private SolrConstants() {
  }
}
