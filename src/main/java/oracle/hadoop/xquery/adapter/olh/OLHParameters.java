/*
 * Collects Oracle Loader for Hadoop settings for an output table from query annotations and Hadoop
 * configuration, then carries the resolved column types and Avro schema from the master to the
 * workers. On the master, loadMaster picks the output method, gathers loader properties into an
 * ordered map, and builds an OLHTable from a copied configuration holding the connection
 * annotations; saveMaster then writes column types and schema into Properties. On a worker,
 * loadWorker reads only those two back, while the table object and the loader property map are
 * filled only by loadMaster, so getTable and updateConfiguration depend on loadMaster having run
 * on the same instance. The OLHProperty enum maps each known property between its annotation name
 * and its configuration key.
 */
package oracle.hadoop.xquery.adapter.olh;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import oracle.hadoop.utils.DBUtils;
import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHLoaderToolParameters;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.operators.OXHOperatorKind;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.util.Namespace;
import oracle.xml.xquery.util.StringTools;
import oracle.xml.xquery.xqjimpl.OXQCAnnotations;

import org.apache.hadoop.conf.Configuration;

/**
 * Annotations and configuration properties recognized by the Oracle Loader
 * for Hadoop (OLH) output format.  Loader properties are passed on with the
 * prefix oracle.hadoop.loader.
 */
public final class OLHParameters extends OXHLoaderToolParameters {

  /**
   * The first ORACLE namespace holds format-level annotations such as columns and file; the first
   * auxiliary namespace holds per-property annotations whose local part is the loader property
   * name.
   */
  private static final Namespace NS_ORACLE = OXHDataFormat.ORACLE.getNamespaces()[0];
  private static final Namespace NS_ORACLE_PROPERTY = OXHDataFormat.ORACLE.getAuxiliaryNamespaces()[0];
  public static final String P_ORACLE = OXHDataFormat.ORACLE.getConfigPropertyPrefix();
  static final String OLH_PREFIX = "oracle.hadoop.loader.";

  static final String OLHCACHE = "olhcache";

  // Output formats
  static final String JDBC_OUTPUT_FORMAT = "jdbc";
  static final String OCI_OUTPUT_FORMAT = "oci";
  static final String DATAPUMP_OUTPUT_FORMAT = "datapump";
  static final String TEXT_OUTPUT_FORMAT = "text";

  /**
   * Keys under which saveMaster stores, and loadWorker reads, the Avro schema and the column-type
   * map; each is the string form of a QName in the ORACLE namespace.
   */
  private static final String KEY_AVRO_SCHEMA =
      NS_ORACLE.createJavaQName("avroSchema").toString();

  private static final String KEY_COLUMNS =
      NS_ORACLE.createJavaQName("columns").toString();

  /**
   * Each constant keeps its loader-relative name; the configuration key adds the
   * oracle.hadoop.loader. prefix and the annotation name places it in the property namespace, so
   * SAMPLER_NUM_THREADS becomes oracle.hadoop.loader.sampler.numThreads.
   */
  public static enum OLHProperty implements OXHLoaderToolProperty {
    TARGET_TABLE("targetTable"),
    TABLE_METADATA_FILE("tableMetadataFile"),
    EXT_TAB_DIRECTORY_NAME("extTabDirectoryName"),
    ENABLE_SORTING("enableSorting", OXHLoaderToolProperty.Kind.BOOLEAN),
    SORT_KEY("sortKey", OXHLoaderToolProperty.Kind.STRINGS),
    LOAD_BY_PARTITION("loadByPartition", OXHLoaderToolProperty.Kind.BOOLEAN),
    REJECT_LIMIT("rejectLimit"),
    LOG_BAD_RECORDS("logBadRecords", OXHLoaderToolProperty.Kind.BOOLEAN),
    BAD_RECORD_FLUSH_INTERVAL("badRecordFlushInterval"),
    COMPRESSION_FACTORS("compressionFactors", OXHLoaderToolProperty.Kind.STRINGS),
    /**
     * The only constant that reports isAllowedInAnnotation as false; every other constant gets the
     * true default through the chained constructors.
     */
    OLH_HOME("olh_home", false),

    // Sampler properties
    SAMPLER_ENABLE_SAMPLING("sampler.enableSampling", OXHLoaderToolProperty.Kind.BOOLEAN),
    SAMPLER_NUM_THREADS("sampler.numThreads"),
    SAMPLER_MAX_LOAD_FACTOR("sampler.maxLoadFactor"),
    SAMPLER_LOAD_CI("sampler.loadCI"),
    SAMPLER_MIN_SPLITS("sampler.minSplits"),
    SAMPLER_HINT_MAX_SPLIT_SIZE("sampler.hintMaxSplitSize"),
    SAMPLER_HINT_NUM_MAP_TASKS("sampler.hintNumMapTasks"),
    SAMPLER_MAX_SAMPLES_PCT("sampler.maxSamplesPct"),
    SAMPLER_MAX_HEAP_BYTES("sampler.maxHeapBytes"),

    CONNECTION_USER("connection.user"),
    CONNECTION_PASSWORD("connection.password"),
    CONNECTION_URL("connection.url"),
    CONNECTION_OCI_URL("connection.oci_url"),
    CONNECTION_WALLET_LOCATION("connection.wallet_location"),
    CONNECTION_TNS_ENTRY_NAME("connection.tnsEntryName"),
    CONNECTION_TNS_ADMIN("connection.tns_admin"),
    CONNECTION_DEFAULT_EXECUTE_BATCH( "connection.defaultExecuteBatch" ),
    CONNECTION_SESSION_TIMEZONE("connection.sessionTimezone"),

    OUTPUT_DIRPATH_BUFSIZE("output.dirpathBufsize"),
    OUTPUT_GRANULE_SIZE("output.granuleSize"),
    OUTPUT_FIELD_TERMINATOR("output.fieldTerminator"),
    OUTPUT_INITIAL_FIELD_ENCLOSER("output.initialFieldEncloser"),
    OUTPUT_TRAILING_FIELD_ENCLOSER("output.trailingFieldEncloser"),
    OUTPUT_ESCAPE_ENCLOSERS("output.escapeEnclosers", OXHLoaderToolProperty.Kind.BOOLEAN);

    private final String name;
    private final Kind kind;
    private final boolean allowedInAnnotation;

    /**
     * Constructors chain to the three-argument form; an omitted kind defaults to ANY_SINGLE and an
     * omitted annotation permission defaults to true.
     */
    private OLHProperty(String name) {
      this(name, OXHLoaderToolProperty.Kind.ANY_SINGLE);
    }

    private OLHProperty(String name, Kind kind) {
      this(name, kind, true);
    }

    private OLHProperty(String name, boolean allowedInAnnotation) {
      this(name, OXHLoaderToolProperty.Kind.ANY_SINGLE, allowedInAnnotation);
    }

    private OLHProperty(String name, Kind kind, boolean allowedInAnnotation) {
      this.name = name;
      this.kind = kind;
      this.allowedInAnnotation = allowedInAnnotation;
    }

    @Override
    public Kind getKind() {
      return kind;
    }

    @Override
    public boolean isAllowedInAnnotation() {
      return allowedInAnnotation;
    }

    @Override
    public String getConfigPropertyName() {
      return OLH_PREFIX + name;
    }

    @Override
    public QName getAnnotationName() {
      return NS_ORACLE_PROPERTY.createJavaQName(name);
    }
  }

  private static final QName ANN_ALLOW_ALL_LOADER_PROPERTIES =
      NS_ORACLE.createJavaQName("allowAllOLHProperties");

  /**
   * Configuration key built from the ORACLE config prefix plus allowAllOLHProperties, the same
   * local name the annotation uses.
   */
  private static final String ALLOW_ALL_LOADER_PROPERTIES =
      P_ORACLE + ANN_ALLOW_ALL_LOADER_PROPERTIES.getLocalPart();

  private static final QName ANN_COLUMNS =
      NS_ORACLE.createJavaQName("columns");

  private static final QName ANN_FILE =
      NS_ORACLE.createJavaQName("file");

  /**
   * Lookup tables built once from every OLHProperty, keyed by annotation QName here and by
   * configuration key in PROP_RECOGNIZED_LOADER.
   */
  private static final Map<QName, OLHProperty> ANN_RECOGNIZED_LOADER =
      recognizedAnnotations(OLHProperty.values());

  /** Other annotations recognized by OLH format. */
  private static final List<QName> ANN_RECOGNIZED_OXH = Arrays.asList(ANN_ALLOW_ALL_LOADER_PROPERTIES, ANN_COLUMNS, ANN_FILE);

  private static final Map<String, OLHProperty> PROP_RECOGNIZED_LOADER =
      recognizedConfigProperties(OLHProperty.values());

  /**
   * Insertion-ordered so updateConfiguration applies properties in the order annotations were
   * first seen; a repeated key keeps its first position but takes the later value.
   */
  private Map<String, String> m_olhProperties = new LinkedHashMap<String, String>();
  private String m_method;
  private String m_avroSchema;
  private Map<String, String> m_columnIdToDBType;
  private OLHTable m_table;

  @Override
  public void loadMaster(
      QName tableName, OXQCAnnotations annotations,
      Operator baseOp, OXHOperatorKind op, OXHConfiguration conf) throws XQueryException {
    super.loadMaster(tableName, annotations, baseOp, op, conf);

    // The annotation named after the table picks the output method; absent means jdbc, and
    // matching is exact, so JDBC raises OLH0014 with the list jdbc,oci,datapump,text.
    String mtd = annotations.getString(tableName, false);
    if (mtd == null || mtd.equals(JDBC_OUTPUT_FORMAT)) {
      m_method = JDBC_OUTPUT_FORMAT;
    }
    else if (mtd.equals(OCI_OUTPUT_FORMAT)) {
      m_method = OCI_OUTPUT_FORMAT;
    }
    else if (mtd.equals(DATAPUMP_OUTPUT_FORMAT)) {
      m_method = DATAPUMP_OUTPUT_FORMAT;
    }
    else if (mtd.equals(TEXT_OUTPUT_FORMAT)) {
      m_method = TEXT_OUTPUT_FORMAT;
    }
    else {
      StringBuilder acceptedFormats = new StringBuilder();
      acceptedFormats.append(JDBC_OUTPUT_FORMAT).append(",").append(
              OCI_OUTPUT_FORMAT).append(",").append(
              DATAPUMP_OUTPUT_FORMAT).append(",").append(
              TEXT_OUTPUT_FORMAT);
      throw OXHException.OLH0014.create(
        annotations.getSourceLoc(tableName), mtd, acceptedFormats.toString());
    }

    List<String> cols;
    List<String> colsUnescaped = null;
    // When a columns annotation exists, its strings are joined with commas and parsed as SQL
    // identifiers; without it colsUnescaped stays null and OLHTable receives null. A parse failure
    // raises OLH0020 naming the joined list.
    List<String> colsTemp = getStrings(annotations, ANN_COLUMNS);
    if (colsTemp != null) {
      cols =  colsTemp;
      String colList = StringTools.toString(cols, ",");
      try {
        colsUnescaped = DBUtils.parseSQLIdentifiers(colList, COMMA_CHAR);
      }
      catch (Exception e) {
        throw OXHException.OLH0020.create(annotations.getSourceLoc(ANN_COLUMNS), e,
                               colList, ANN_COLUMNS, e.getMessage());
      }
    }

    for (final Iterator it = annotations.iterator(); it.hasNext(); ) {
      OXQCAnnotations.Annotation ann = (OXQCAnnotations.Annotation) it.next();
      QName annName = ann.getName();
      OLHProperty p;

      // Recognized properties are checked first, so a known name is always read through
      // getAnnotationValueAsString and skipped when that yields null, even when allow-all is on.
      if ((p = ANN_RECOGNIZED_LOADER.get(annName)) != null) {
        String val = getAnnotationValueAsString(annotations, p);
        if (val != null) {
          String key = p.getConfigPropertyName();
          m_olhProperties.put(key, val);
        }
      }
      else if (allowAllLoaderProperties() && isLoaderAnnotation(annName)) {
        // Any other annotation in the property namespace passes through under allow-all: local
        // part foo becomes oracle.hadoop.loader.foo, and an annotation with no value is stored as
        // true.
        String key = OLH_PREFIX + annName.getLocalPart();
        String val = annotations.getAsString(annName, false);
        if (val == null) {
          val = Boolean.TRUE.toString();
        }
        m_olhProperties.put(key, val);
      }
    }

    OXHContext oc = OXHContext.get(baseOp.getContext());
    // OLHTable is given a configuration carrying the connection and target-table annotations; the
    // Avro schema and column types read from it are what saveMaster later ships to workers.
    Configuration ac = createConnectionConfig(conf.getHadoopConfiguration());

    m_table = new OLHTable(ac, colsUnescaped, baseOp.getSourceLocation(), oc);

    m_avroSchema = m_table.getAvroSchema();
    m_columnIdToDBType = m_table.getTypes();
  }

  /**
   * Creates a copy of the configuration with the connection and target table
   * properties given by annotations.
   *
   * @param orig the Hadoop configuration
   * @return configuration used to connect to the database
   */
  private Configuration createConnectionConfig(Configuration orig) {
    // Copying leaves the job configuration untouched; only connection and target-table keys are
    // applied here, while the rest of m_olhProperties reaches a configuration only through
    // updateConfiguration.
    Configuration conn = new Configuration(orig);
    setProperty(OLHProperty.CONNECTION_USER, conn);
    setProperty(OLHProperty.CONNECTION_PASSWORD, conn);
    setProperty(OLHProperty.CONNECTION_URL, conn);
    setProperty(OLHProperty.CONNECTION_OCI_URL, conn);
    setProperty(OLHProperty.CONNECTION_WALLET_LOCATION, conn);
    setProperty(OLHProperty.CONNECTION_TNS_ENTRY_NAME, conn);
    setProperty(OLHProperty.CONNECTION_TNS_ADMIN, conn);
    setProperty(OLHProperty.TARGET_TABLE, conn);
    setProperty(OLHProperty.TABLE_METADATA_FILE, conn);
    return conn;
  }

  private void setProperty(OLHProperty prop, Configuration conf) {
    String key = prop.getConfigPropertyName();
    // Keys never set by an annotation keep whatever value the copied configuration already had.
    if (m_olhProperties.containsKey(key)) {
      conf.set(key, m_olhProperties.get(key));
    }
  }

  @Override
  public void saveMaster(Properties p) {
    super.saveMaster(p);
    p.put(KEY_COLUMNS, serializeMap(m_columnIdToDBType));
    // The schema is written only when present, so a worker reading it back gets null in that case
    // as well.
    if (m_avroSchema != null) {
      p.put(KEY_AVRO_SCHEMA, m_avroSchema);
    }
  }

  @Override
  public void loadWorker(Properties p, OXHConfiguration conf) throws XQueryException {
    super.loadWorker(p, conf);
    // Only column types and the Avro schema are restored; m_table and m_olhProperties stay as
    // constructed, so getTable returns null on an instance that only ran loadWorker.
    m_columnIdToDBType = deserializeMap(p.getProperty(KEY_COLUMNS), new HashMap<>());
    m_avroSchema = p.getProperty(KEY_AVRO_SCHEMA);
  }

  String getAvroSchema() { return m_avroSchema; }

  OLHTable getTable() {
    return m_table;
  }

  Map<String, String> getColumnTypes() { return m_columnIdToDBType; }

  /**
   * Copies every collected loader property into conf, overwriting existing values; the map is
   * empty unless loadMaster ran on this instance.
   */
  void updateConfiguration(Configuration conf) throws XQueryException {
    for (Map.Entry<String, String> e : m_olhProperties.entrySet()) {
      String key = e.getKey();
      String val = e.getValue();
      conf.set(key, val);
    }
  }

  @Override
  protected String getAllowAllLoaderPropertiesProperty() {
    return ALLOW_ALL_LOADER_PROPERTIES;
  }

  @Override
  protected QName getAllowAllLoaderPropertiesAnnotation() {
    return ANN_ALLOW_ALL_LOADER_PROPERTIES;
  }

  @Override
  protected QName getFileAnnotation() {
    return ANN_FILE;
  }

  @Override
  protected OXHDataFormat getDataFormat() {
    return OXHDataFormat.ORACLE;
  }

  @Override
  protected boolean isLoaderConfigProperty(String name) {
    return name.startsWith(OLH_PREFIX);
  }

  @Override
  protected boolean isRecognizedConfigProperty(String name) {
    // && binds tighter than ||: any oracle.hadoop.loader. key counts under allow-all, otherwise
    // only the enum's keys do.
    return allowAllLoaderProperties() && isLoaderConfigProperty(name)
                || PROP_RECOGNIZED_LOADER.containsKey(name);
  }

  @Override
  protected boolean isLoaderAnnotation(QName annName) {
    // Membership is decided by namespace URI alone, whatever the local part.
    return NS_ORACLE_PROPERTY.getURI().equals(annName.getNamespaceURI());
  }

  @Override
  protected boolean isRecognizedAnnotation(QName annName) {
    // Format-level annotations such as columns and file are always recognized, independent of
    // allow-all.
    return allowAllLoaderProperties() && isLoaderAnnotation(annName) ||
        ANN_RECOGNIZED_LOADER.containsKey(annName) ||
        ANN_RECOGNIZED_OXH.contains(annName);
  }

  @Override
  public String getMethod() {
    return m_method;
  }
}
