/*
 * Collects the command-line options for the Solr loader tool from the Hadoop configuration and
 * from the annotations on a Solr put. loadMaster first requires XML serialization. It then reads
 * configuration properties under the loader prefix, then annotations in the loader property
 * namespace, so an annotation replaces a configuration value for the same option. Listed options
 * come from the SolrLoaderProperty constants, and unlisted ones pass through only when
 * allowAllLoaderProperties is on. The result is an ordered map from option name to value, with
 * null for a bare flag, and getLoaderOptions returns it once loadMaster has run.
 */
package oracle.hadoop.xquery.adapter.solr;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHLoaderToolParameters;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.operators.OXHOperatorKind;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.xqjimpl.OXQCAnnotations;
import oracle.xml.xquery.xqjimpl.OXQCSerializationParameters;

import org.apache.hadoop.conf.Configuration;

public final class SolrParameters extends OXHLoaderToolParameters {
  /**
   * Annotation @solr:allowAllLoaderProperties.
   */
  private static final QName ANN_ALLOW_ALL_LOADER_PROPERTIES =
    SolrConstants.NS_SOLR.createJavaQName("allowAllLoaderProperties");

  /**
   * Annotation @solr:file.
   */
  private static final QName ANN_FILE = SolrConstants.NS_SOLR.createJavaQName("file");

  /**
   * Configuration property allowAllLoaderProperties under the Solr property prefix.
   */
  private static final String P_ALLOW_ALL_LOADER_PROPERTIES =
    SolrConstants.P_SOLR + ANN_ALLOW_ALL_LOADER_PROPERTIES.getLocalPart();

  /**
   * Recognized Solr loader property annotations.
   */
  private static final Map<QName, SolrLoaderProperty> ANN_RECOGNIZED_LOADER =
    recognizedAnnotations(SolrLoaderProperty.values());

  /**
   * Recognized Solr non-loader property annotations.
   */
  private static final List<QName> ANN_RECOGNIZED_OXH =
    Arrays.asList(ANN_ALLOW_ALL_LOADER_PROPERTIES, ANN_FILE);

  /**
   * Recognized Solr loader property configuration properties.
   */
  private static final Map<String, SolrLoaderProperty> PROP_RECOGNIZED_LOADER =
    recognizedConfigProperties(SolrLoaderProperty.values());

  /**
   * Command-line option to set morpline file for solr loader tool.
   */
  static final String O_MORPHLINE_FILE = "morphline-file";

  /**
   * Command-line option to set output directory on hdfs for solr loader tool.
   */
  static final String O_OUTPUT_DIR = "output-dir";

  /**
   * Command-line option to enable verbose processing of solr loader tool.
   */
  static final String O_VERBOSE = "verbose";

  /**
   *
   * <p>Lists Solr loader properties which can be used as configuration
   * properties or/and annotations</p>
   *
   * <p>Enum constants give names of Solr loader tool options.</p>
   *
   * <p>Method {@link #getLoaderToolOptionName} returns the tool option name,
   * {@link #getAnnotationName} the QName of the annotation and
   * {@link #getConfigPropertyName} the name of the configuration property.</p>
   */
  public static enum SolrLoaderProperty
    implements OXHLoaderToolParameters.OXHLoaderToolProperty {
    /**
     * Each constant's string is the tool option name and also the suffix of its configuration
     * property and annotation names; for example ZK_HOST gives option zk-host and property
     * P_SOLR_LOADER + "zk-host".
     */
    COLLECTION                     ("collection"),
    FAIR_SCHEDULER_POOL            ("fair-scheduler-pool"),
    /**
     * GO_LIVE is the only BOOLEAN constant: when true it becomes a bare --go-live flag, and when
     * false it is dropped. All other constants take one value.
     */
    GO_LIVE                        ("go-live", Kind.BOOLEAN),
    GO_LIVE_THREADS                ("go-live-threads"),
    LOG4J                          ("log4j"),
    MAPPERS                        ("mappers"),
    MAX_SEGMENTS                   ("max-segments"),
    REDUCERS                       ("reducers"),
    SHARDS                         ("shards"),
    SOLR_HOME_DIR                  ("solr-home-dir"),
    ZK_HOST                        ("zk-host");

    private final String m_name;
    private final OXHLoaderToolProperty.Kind m_kind;
    private final QName m_annotationName;
    private final String m_configPropertyName;

    private SolrLoaderProperty(String name) {
      this(name, OXHLoaderToolProperty.Kind.ANY_SINGLE);
    }

    private SolrLoaderProperty(String name, OXHLoaderToolProperty.Kind kind) {
      m_name = name;
      m_kind = kind;
      // The annotation sits in the loader property namespace rather than NS_SOLR, which is the
      // namespace isLoaderAnnotation checks for unlisted options.
      m_annotationName = SolrConstants.NS_SOLR_PROPERTY.createJavaQName(m_name);
      m_configPropertyName = SolrConstants.P_SOLR_LOADER + name;
    }

    /**
     * Every listed loader option may be given as an annotation as well as a configuration
     * property.
     */
    @Override
    public boolean isAllowedInAnnotation() {
      return true;
    }

    @Override
    public OXHLoaderToolProperty.Kind getKind() {
      return m_kind;
    }

    public String getLoaderToolOptionName() {
      return m_name;
    }

    @Override
    public QName getAnnotationName() {
      return m_annotationName;
    }

    @Override
    public String getConfigPropertyName() {
      return m_configPropertyName;
    }
  }

  /**
   * Constructor.
   */
  public SolrParameters() {
  }

  /**
   * Fills m_loaderOptions in three passes over one LinkedHashMap: configuration properties, then
   * annotations, then the ZK host rewrite. A later put for an existing key replaces its value but
   * keeps the key's first position, and that order becomes the order of the tool's command-line
   * arguments.
   */
  @Override
  public void loadMaster(
    QName opName,
    OXQCAnnotations annotations,
    Operator parseTree,
    OXHOperatorKind operatorKind,
    OXHConfiguration configuration)
      throws XQueryException {
    super.loadMaster(opName, annotations, parseTree, operatorKind, configuration);

    // Solr only works with xml - validate annotation "method" if defined

    String method = annotations.getString(opName, false);

    // With no method annotation, XML is chosen. An explicit method must resolve to XML, or OXH0005
    // is raised at the annotation's source location.
    if (method == null) {
      m_serParams.setMethod(OXQCSerializationParameters.SerializationMethod.XML);
    } else {
      setMethod(method, parseTree);

      if (m_serParams.getMethodEnum() != OXQCSerializationParameters.SerializationMethod.XML) {
        throw OXHException.OXH0005.create(annotations.getSourceLoc(opName), method);
      }
    }

    // Process configuration properties.
    // 1. add recognized properties to Solr loader tool options,
    // 2. if allowed add unrecognized loader properties as Solr loader tool options.

    final Map<String, String> options = new LinkedHashMap<String, String>();

    final Configuration hadoopConfig = configuration.getHadoopConfiguration();

    // Every Hadoop configuration entry is scanned. Only the entry's key is used; the value is read
    // again, trimmed, through the OXH configuration.
    for (final Iterator<Map.Entry<String, String>> iter = hadoopConfig.iterator(); iter.hasNext();) {
      final Map.Entry<String, String> entry = iter.next();
      final String name = entry.getKey();
      final SolrLoaderProperty prop = PROP_RECOGNIZED_LOADER.get(name);
      final String optName;
      String optValue;

      if (prop != null) {
        optName = prop.getLoaderToolOptionName();
        optValue = configuration.getTrimmed(name);

        // For the BOOLEAN kind, a true value becomes null, meaning a flag with no argument, and
        // any other value skips the option. For example, go-live=TRUE gives --go-live, and
        // go-live=no gives nothing.
        if (prop.getKind() == OXHLoaderToolProperty.Kind.BOOLEAN) {
          if (Boolean.parseBoolean(optValue)) {
            optValue = null;
          } else {
            continue;
          }
        }
      } else if (allowAllLoaderProperties() && isLoaderConfigProperty(name)) {
        // Unlisted properties under the loader prefix pass through with the prefix stripped, so
        // P_SOLR_LOADER + "foo" becomes option foo. The bare prefix leaves an empty name and is
        // skipped.
        optName = name.substring(SolrConstants.P_SOLR_LOADER.length());

        if (optName.isEmpty()) {
          continue;
        }
        optValue = configuration.getTrimmed(name);

        // Here only a value that parses as true becomes a bare flag; "false" or any other text
        // stays as the option's argument.
        if (Boolean.parseBoolean(optValue)) {
          optValue = null;
        }
      } else {
        continue;
      }
      // A key that is already present keeps its place in the map and takes the new value.
      options.put(optName, optValue);
    }

    // Loader tool options overridden by annotations

    for (final Iterator<OXQCAnnotations.Annotation> iter = annotations.iterator(); iter.hasNext();) {
      final OXQCAnnotations.Annotation ann = iter.next();
      final QName name = ann.getName();
      // Annotations are applied after configuration properties, so for the same option the
      // annotation wins.
      final SolrLoaderProperty prop = ANN_RECOGNIZED_LOADER.get(name);
      final String optName;
      String optValue;

      if (prop != null) {
        optName = prop.getLoaderToolOptionName();
        optValue = getAnnotationValueAsString(annotations, prop);

        // The boolean rule is the same as for configuration properties: true gives a bare flag,
        // anything else drops the option.
        if (prop.getKind() == OXHLoaderToolProperty.Kind.BOOLEAN) {
          if (Boolean.parseBoolean(optValue)) {
            optValue = null;
          } else {
            continue;
          }
        }
      } else if (allowAllLoaderProperties() && isLoaderAnnotation(name)) {
        // Unlisted annotations in the loader property namespace use their local name as the option
        // and their string value unchanged, with no boolean-to-flag conversion.
        optName = name.getLocalPart();
        optValue = annotations.getAsString(name, false);
      } else {
        continue;
      }
      options.put(optName, optValue);
    }

    // Process option ZK_HOST - may start with / in which case it's relative to default zk cluster

    final String zkHostOptionName = SolrLoaderProperty.ZK_HOST.getLoaderToolOptionName();

    String zkHost = options.get(zkHostOptionName);

    // A ZK host starting with '/' is taken as a path under the default ZooKeeper quorum: "/solr"
    // becomes the quorum address from the Hadoop configuration followed by "/solr". Empty or
    // absent values are left as they are.
    if (zkHost != null && zkHost.length() > 0 && zkHost.charAt(0) == '/') {
      String defaultZkHost = OXHConfiguration.getZookeperQuorumAddress(hadoopConfig, true);

      options.put(zkHostOptionName, defaultZkHost + zkHost);
    }
    // The map is assigned only after all passes, so getLoaderOptions returns null until loadMaster
    // has finished.
    m_loaderOptions = options;
  }

  /**
   * Solr loader options.
   */
  public Map<String, String> getLoaderOptions() {
    return m_loaderOptions;
  }

  private Map<String, String> m_loaderOptions; // Set in loadMaster()

  @Override
  protected OXHDataFormat getDataFormat() {
    return OXHDataFormat.SOLR;
  }

  @Override
  protected QName getFileAnnotation() {
    return ANN_FILE;
  }

  @Override
  protected String getAllowAllLoaderPropertiesProperty() {
    return P_ALLOW_ALL_LOADER_PROPERTIES;
  }

  @Override
  protected QName getAllowAllLoaderPropertiesAnnotation() {
    return ANN_ALLOW_ALL_LOADER_PROPERTIES;
  }

  @Override
  protected boolean isLoaderAnnotation(QName name) {
    // Only the namespace URI is compared, so any local name in the loader property namespace
    // counts as a loader annotation.
    return SolrConstants.NS_SOLR_PROPERTY.getURI().equals(name.getNamespaceURI());
  }

  @Override
  protected boolean isRecognizedAnnotation(QName name) {
    // Unlisted loader-namespace annotations are accepted only when allowAllLoaderProperties is on;
    // the listed options and the file and allowAllLoaderProperties annotations are accepted in
    // every case.
    return (allowAllLoaderProperties() && isLoaderAnnotation(name)) ||
           (ANN_RECOGNIZED_LOADER.containsKey(name)) ||
           (ANN_RECOGNIZED_OXH.contains(name));
  }

  @Override
  protected boolean isLoaderConfigProperty(String propertyName) {
    // The allowAllLoaderProperties property sits directly under P_SOLR, not under the loader
    // prefix, so it is never passed on as a tool option.
    return propertyName.startsWith(SolrConstants.P_SOLR_LOADER);
  }

  @Override
  protected boolean isRecognizedConfigProperty(String propertyName) {
    return (allowAllLoaderProperties() && isLoaderConfigProperty(propertyName)) ||
            (PROP_RECOGNIZED_LOADER.containsKey(propertyName));
  }
}
