package oracle.hadoop.xquery.context;

/**
 * Constants used by OXH.
 */
public final class OXHConstants
{
  /**
   * Holds only the names of classes, environment variables and configuration properties used by
   * OXH. The private constructor keeps the class from being instantiated, so the values are
   * reached only as static constants.
   */
  private OXHConstants() {
  }

  /** Hadoop Avro implementation test class. */
  public static final String AVRO_TEST_CLASS =
    "org.apache.avro.mapreduce.AvroKeyInputFormat";

  /** OXH Avro local home environment variable name. */
  public static final String AVRO_HOME_ENV_VAR = "OXH_AVRO_MR_HOME";

  /** OXH Avro local home configuration property name. */
  public static final String AVRO_HOME_CONF_PROP =
    "oracle.hadoop.xquery.avro.mr.home";

  /** Tool loading entry point. */
  public static final String OLH_TOOL_CLASS =
    "oracle.hadoop.loader.OraLoader";

  /** Local location of the Oracle Loader for Hadoop. */
  public static final String OLH_HOME_ENV_VAR = "OLH_HOME";

  /** Local location of the Oracle Loader for Hadoop. */
  public static final String OLH_HOME_CONF_PROP =
    "oracle.hadoop.loader.olh_home";

  /** Oracle KV implementation test class. */
  public static final String KV_TEST_CLASS = "oracle.kv.KVStore";

  /** Oracle KV Store local home environment variable name. */
  public static final String KV_HOME_ENV_VAR = "KVHOME";

  /** Oracle KV Store local home configuration property name. */
  public static final String KV_HOME_CONF_PROP = "oracle.kv.kvhome";

  /**
   * Tool loading entry point.
   */
  public static final String SOLR_TOOL_CLASS =
    "org.apache.solr.hadoop.MapReduceIndexerTool";

  /**
   * Solr home environment variable.
   */
  public static final String SOLR_HOME_ENV_VAR = "OXH_SOLR_MR_HOME";

  /**
   * Solr home configuration property name.
   */
  public static final String SOLR_HOME_CONF_PROP =
    "oracle.hadoop.xquery.solr.mr.home";

  /**
   * SOLR Tika implementation test class.
   */
  public static final String TIKA_TEST_CLASS = "org.apache.tika.parser.Parser";
}
