/*
 * Wraps a Hadoop Configuration so query settings, directory locations, error-skipping limits and
 * internal job state can be written as typed values on the client and read back as the same types
 * in tasks. Each setter stores a string, boolean or int under a key built from the
 * "oracle.hadoop.xquery." prefix, and the matching getter parses it back. Directory, version,
 * error-limit, concurrency and source-location lookups are cached in instance fields on first
 * read, so the settings they depend on must be in place before that read. Hadoop MR1 and MR2 use
 * different key names, chosen by checking whether "mapreduce.framework.name" is set.
 */
package oracle.hadoop.xquery.context;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.activation.MimeType;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.xml.xquery.datetime.Convert;
import oracle.xml.xquery.datetime.DayTimeDuration;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.schema.SimpleXMLValidator;
import oracle.xml.xquery.schema.XMLSchemaType;
import oracle.xml.xquery.schema.xmlbeans.XMLBeansUtil;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.DateTimeToken;
import oracle.xml.xquery.tokens.common.BEA_Base64Token;
import oracle.xml.xquery.util.CollectionTools;

import org.apache.commons.lang.ArrayUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.PropertyConfigurator;

public final class OXHConfiguration
{
  private static final String LOCAL = "local";

  private static final String HADOOP_P_TMPJARS = "tmpjars";
  private static final String HADOOP_P_TMPFILES = "tmpfiles";

  @SuppressWarnings("deprecation")
  private static final String HADOOP_P_JOB_TRACKER_1 = "mapred.job.tracker";

  @SuppressWarnings("deprecation")
  private static final String HADOOP_P_MAPREDUCE_OUTPUT_DIR_1 = "mapred.output.dir";
  @SuppressWarnings("deprecation")
  private static final String HADOOP_P_MAPREDUCE_OUTPUT_DIR_2 = "mapreduce.output.fileoutputformat.outputdir";

  @SuppressWarnings("deprecation")
  private static final String HADOOP_P_GENERIC_OPTIONS_PARSER_USED_1 =
    "mapred.used.genericoptionsparser";
  @SuppressWarnings("deprecation")
  private static final String HADOOP_P_GENERIC_OPTIONS_PARSER_USED_2 =
    "mapreduce.client.genericoptionsparser.used";

  private static final String HADOOP_P_MAPREDUCE_FRAMEWORK_NAME_2 = "mapreduce.framework.name";

  private static final String HADOOP_P_ZOOKEEPER_QUORUM = "ha.zookeeper.quorum";

  public static final String P_ORACLE = "oracle.";
  public static final String P_ORACLE_HADOOP_XQUERY = "oracle.hadoop.xquery.";
  /**
   * Drops the trailing dot from the prefix, giving "oracle.hadoop.xquery" as the name of the
   * logger and package.
   */
  public static final String ORACLE_HADOOP_XQUERY =
    P_ORACLE_HADOOP_XQUERY.substring(0, P_ORACLE_HADOOP_XQUERY.length() - 1);
  public static final String LOG4J_ORACLE_HADOOP_XQUERY = "log4j.logger." + ORACLE_HADOOP_XQUERY;

  /**
   * Per-user directory name: the OXH namespace prefix, a dash, then the JVM's "user.name", so
   * different users on one host get separate temp directories.
   */
  private static final String TMP_DIR_NAME = OXHContext.OXH_NAMESPACE.getPrefix() + '-' +
    System.getProperty("user.name");

  private static final String P_TMP_LOCAL_DIR = P_ORACLE_HADOOP_XQUERY + "tmp.local";
  private static final String DEFAULT_TMP_REMOTE_DIR = "/tmp/" + TMP_DIR_NAME;

  private static final String SCRATCH = "scratch";
  private static final String P_SCRATCH_DIR = P_ORACLE_HADOOP_XQUERY + SCRATCH;
  private static final String DEFAULT_SCRATCH_DIR = DEFAULT_TMP_REMOTE_DIR + '/' + SCRATCH;

  private static final String OUTPUT = "output";
  private static final String P_OUTPUT_DIR = P_ORACLE_HADOOP_XQUERY + OUTPUT;
  private static final String DEFAULT_OUTPUT_DIR = DEFAULT_TMP_REMOTE_DIR + '/' + OUTPUT;

  /** input parameter: user timezone */
  private static final String P_TIMEZONE = P_ORACLE_HADOOP_XQUERY + "timezone";

  /** input parameter: whether MapReduce jobs run concurrently */
  private static final String P_MAPREDUCE_CONCURRENT = P_ORACLE_HADOOP_XQUERY + "mapreduce.concurrent";

  /** Property name for external entity handling during parsing. */
  protected static final String P_EXTERNAL_ENTITIES = P_ORACLE_HADOOP_XQUERY + "parse.xe";

  private static final String P_SKIPERRORS = P_ORACLE_HADOOP_XQUERY + "skiperrors";
  private static final String P_SKIPERRORS_COUNTERS = P_ORACLE_HADOOP_XQUERY + "skiperrors.counters";
  private static final String P_SKIPERRORS_MAX = P_ORACLE_HADOOP_XQUERY + "skiperrors.max";
  private static final long P_SKIPERRORS_MAX_DEFAULT = Long.MAX_VALUE;

  private static final String P_SKIPERRORS_LOG_MAX = P_ORACLE_HADOOP_XQUERY + "skiperrors.log.max";
  private static final long P_SKIPERRORS_LOG_MAX_DEFAULT = 20;

  /**
   * Keys under this prefix hold job state that the code itself writes and reads between client and
   * tasks, as opposed to user-facing parameters.
   */
  private static final String INTERNAL = P_ORACLE_HADOOP_XQUERY + "internal.";
  private static final String PI_QUERY = INTERNAL + "query";
  private static final String PI_QUERY_BINARY = PI_QUERY + ".binary";
  private static final String PI_QUERY_EXPRESSION_ID = PI_QUERY + ".expid";
  private static final String PI_QUERY_PLAN_CHECKSUM = PI_QUERY + ".plan_checksum";
  private static final String PI_QUERY_TIMESTAMP = PI_QUERY + ".timestamp";
  private static final String PI_QUERY_TIMEZONE = PI_QUERY + ".timezone";

  private static final String PI_SOURCE_FORMAT = INTERNAL + "source.format";
  private static final String PI_SOURCE_OP_ID = INTERNAL + "source.opid";
  private static final String PI_SOURCE_LOC_PREFIX = INTERNAL + "source.loc.";
  private static final String PI_SOURCE_LOC_URI = PI_SOURCE_LOC_PREFIX + "uri";
  private static final String PI_SOURCE_LOC_POS = PI_SOURCE_LOC_PREFIX + "pos";

  private static final String PI_OP_PREFIX = INTERNAL + "op";

  private static final String PI_INPUT_GROUP_PREFIX = INTERNAL + "input.group.";

  private static final String PI_OUTPUT_OPERATOR_MAP = INTERNAL + "output.op.map";
  private static final String PI_JOB_FINAL = INTERNAL + "job.final";
  private static final String PI_JOB_HAS_REDUCE = INTERNAL + "job.has_reduce";
  private static final String PI_JOB_REDUCE_KEY_COUNT = INTERNAL + "job.reduce.key_cnt";
  private static final String PI_JOB_REDUCE_FD_COUNT = INTERNAL + "job.reduce.fd_cnt";

  /** Internal. Media-Type hint. */
  private static final String PI_MEDIA_TYPE = INTERNAL + "media-type";

  /**
   * Written for a null input path so that the group numbers stay contiguous; getInputGroup stops
   * scanning at the first missing number.
   */
  private static final String INPUT_GROUP_NULL_MASK = "-";

  private final Configuration m_hadoopConfig;

  private Path m_outputDir; // cache for lazy instantiation
  private Path m_scratchDir; // cache for lazy instantiation

  private File m_tmpLocalDir; // cache for lazy instantiation
  private XQuerySourceLocation m_srcLoc; // cache for lazy instantiation
  /**
   * Zero means not yet computed; once computed it is always 1 or 2.
   */
  private int m_mrVersion;
  /**
   * Null means the setting has not been read yet; the boxed type gives the cache a third "unread"
   * state.
   */
  private Boolean m_mapreduceConcurrent;

  private Boolean m_skipErrors;
  private Boolean m_errorCounters;
  /**
   * Minus one means not read yet; a negative value read from the configuration is not cached, so
   * it is read again on each call.
   */
  private long m_errorMax = -1;
  private long m_errorLogMax = -1;

  public OXHConfiguration(Configuration conf)
  {
    m_hadoopConfig = conf;
  }

  public Configuration getHadoopConfiguration()
  {
    return m_hadoopConfig;
  }

  /**
   * Marks the job as already parsed by GenericOptionsParser under the key for the detected MR
   * version, which keeps Hadoop from printing its warning about parsing the options.
   */
  @SuppressWarnings("deprecation")
  public void disableParserWarning()
  {
    String key;
    switch (getMRVersion())
    {
    case 1:
      key = HADOOP_P_GENERIC_OPTIONS_PARSER_USED_1;
      break;
    case 2:
      key = HADOOP_P_GENERIC_OPTIONS_PARSER_USED_2;
      break;
    default:
      throw new IllegalStateException();
    }

    m_hadoopConfig.setBoolean(key, true);
  }

  public void setOutputDir(String dir)
  {
    m_hadoopConfig.set(P_OUTPUT_DIR, dir);
  }

  /**
   * Returns OXH-managed output directory.
   *
   * @throws XQueryException
   */
  public Path getOutputDir() throws XQueryException
  {
    // Cached after the first call, so a later setOutputDir has no effect on this instance's
    // result.
    if (m_outputDir == null)
    {
      String dir = getOutputDirFromConfig();

      if (dir == null)
        dir = DEFAULT_OUTPUT_DIR;

      // Qualifying against the path's file system adds the scheme and authority, so a plain
      // "/tmp/x" becomes a full URI of the default file system.
      m_outputDir = makeQualified(new Path(dir));
    }

    return m_outputDir;
  }

  /**
   * Lookup order: the OXH output property first, then Hadoop's own job output directory key for
   * the detected MR version. Null if neither is set.
   */
  @SuppressWarnings("deprecation")
  private String getOutputDirFromConfig()
  {
    String dir = getTrimmed(P_OUTPUT_DIR);
    if (dir == null)
    {
      String key;
      switch (getMRVersion())
      {
      case 1:
        key = HADOOP_P_MAPREDUCE_OUTPUT_DIR_1;
        break;
      case 2:
        key = HADOOP_P_MAPREDUCE_OUTPUT_DIR_2;
        break;
      default:
        throw new IllegalStateException();
      }

      dir = getTrimmed(key);
    }
    return dir;
  }

  /**
   * Indicates if no output directory has been configured.
   * 
   * @return true if the configuration does not specify the output directory.
   */
  @SuppressWarnings("deprecation")
  public boolean isDefaultOutputDir()
  {
    // This uses the same lookup as getOutputDir but is not cached, so it reflects the current
    // configuration.
    return getOutputDirFromConfig() == null;
  }

  /**
   * Returns top-level directory for OXH-managed scratch directories.
   * 
   * @throws XQueryException
   */
  public Path getScratchDir() throws XQueryException
  {
    // Cached on first call like the output directory; the default is "scratch" under "/tmp/" plus
    // the per-user directory name.
    if (m_scratchDir == null)
    {
      String dir = getTrimmed(P_SCRATCH_DIR);
      if (dir == null)
        dir = DEFAULT_SCRATCH_DIR;

      m_scratchDir = makeQualified(new Path(dir));
    }

    return m_scratchDir;
  }

  /**
   * Resolves the file system from the path's scheme, or from the configuration's default when
   * there is none. An IOException from that step is reported as OXH0009 with the original message.
   */
  public Path makeQualified(Path path) throws XQueryException
  {
    try
    {
      FileSystem fs = path.getFileSystem(m_hadoopConfig);
      return fs.makeQualified(path);
    }
    catch(IOException ioe)
    {
      throw OXHException.OXH0009.create(ioe, ioe.getMessage());
    }
  }

  public File createTempFileLocal(String prefix, String suffix) throws IOException
  {
    // Creates the directory on first use through getTempLocalDir, so the returned file sits in the
    // OXH local temp directory.
    return File.createTempFile(prefix, suffix, getTempLocalDir());
  }

  /**
   * Returns the local directory for OXH temp files.
   *
   * @return local temp directory for OXH, created on the local file system
   *  if it does not exist yet.
   */
  public File getTempLocalDir()
  {
    if (m_tmpLocalDir == null)
    {
      String dir = getTrimmed(P_TMP_LOCAL_DIR);

      // Without an explicit setting, the directory is the per-user name under java.io.tmpdir.
      m_tmpLocalDir = dir != null
        ? new File(dir)
        : new File(System.getProperty("java.io.tmpdir"), TMP_DIR_NAME);

      // Creates any missing parent directories; the result is ignored, so an existing directory is
      // fine.
      m_tmpLocalDir.mkdirs();
    }

    return m_tmpLocalDir;
  }

  public boolean isMapReduceConcurrent()
  {
    Boolean result = m_mapreduceConcurrent;
    if (result == null)
    {
      // Defaults to true unless Hadoop runs in local mode, so local runs execute jobs one after
      // another unless the property says otherwise.
      result = m_hadoopConfig.getBoolean(P_MAPREDUCE_CONCURRENT, !isLocalMode());
      m_mapreduceConcurrent = result;
    }
    return result;
  }

  public void setSkipErrors(boolean allowed)
  {
    m_skipErrors = allowed;
    // Writes to the configuration as well as the cache, so tasks that read this configuration see
    // the same flag.
    m_hadoopConfig.setBoolean(P_SKIPERRORS, allowed);
  }

  public boolean isSkipErrors()
  {
    if (m_skipErrors == null)
      m_skipErrors = m_hadoopConfig.getBoolean(P_SKIPERRORS, false);
    return m_skipErrors;
  }

  public boolean useCounters()
  {
    if (m_errorCounters == null)
      m_errorCounters = m_hadoopConfig.getBoolean(P_SKIPERRORS_COUNTERS, true);
    return m_errorCounters;
  }

  public long getSkipErrorsThreshold()
  {
    // Defaults to Long.MAX_VALUE, which in effect puts no cap on the number of skipped errors.
    if (m_errorMax < 0)
      m_errorMax = m_hadoopConfig.getLong(P_SKIPERRORS_MAX, P_SKIPERRORS_MAX_DEFAULT);
    return m_errorMax;
  }

  public long getSkipErrorsLogThreshold()
  {
    // At most 20 skipped errors are logged unless the property overrides it.
    if (m_errorLogMax < 0)
      m_errorLogMax = m_hadoopConfig.getLong(P_SKIPERRORS_LOG_MAX, P_SKIPERRORS_LOG_MAX_DEFAULT);
    return m_errorLogMax;
  }

  public int getMRVersion()
  {
    if (m_mrVersion == 0)
      m_mrVersion = getMRVersion(m_hadoopConfig);
    return m_mrVersion;
  }

  // MR2 if the framework name is set, MR1 otherwise
  public static int getMRVersion(Configuration conf)
  {
    // Only the presence of the key matters, not its value: any value, including "local", counts as
    // MR2.
    return conf.get(HADOOP_P_MAPREDUCE_FRAMEWORK_NAME_2) != null ? 2 : 1;
  }

  private boolean isLocalMode()
  {
    return isLocalMode(m_hadoopConfig);
  }

  /**
   * Local mode is detected on MR1 when "mapred.job.tracker" is "local" and on MR2 when
   * "mapreduce.framework.name" is "local". The comparison is exact and case-sensitive.
   */
  public static boolean isLocalMode(Configuration conf)
  {
    String key;

    switch (getMRVersion(conf))
    {
    case 1:
      key = HADOOP_P_JOB_TRACKER_1;
      break;
    case 2:
      key = HADOOP_P_MAPREDUCE_FRAMEWORK_NAME_2;
      break;
    default:
      throw new IllegalStateException();
    }

    return LOCAL.equals(conf.get(key));
  }

  /**
   * With checkNull false, a missing quorum setting is returned as null instead of raising OXH0031.
   */
  public static String getZookeperQuorumAddress(Configuration conf, boolean checkNull) throws XQueryException
  {
    String ret = conf.get(HADOOP_P_ZOOKEEPER_QUORUM);

    if (checkNull && ret == null)
      throw OXHException.OXH0031.create(HADOOP_P_ZOOKEEPER_QUORUM);

    return ret;
  }

  /**
   * A String is stored as is; a byte array is stored as Base64 text. A separate boolean records
   * which form was used so getQuery can restore the original type. Any other type is rejected with
   * its class name.
   */
  @SuppressWarnings("deprecation")
  public void setQuery(Object query)
  {
    boolean isBinary;
    String queryText;

    if (query instanceof String)
    {
      queryText = (String)query;
      isBinary = false;
    }
    else if (query instanceof byte[])
    {
      queryText = BEA_Base64Token.serialize((byte[])query);
      isBinary = true;
    }
    else
      throw new IllegalArgumentException(String.valueOf(query.getClass().getName()));

    m_hadoopConfig.set(PI_QUERY, queryText);
    m_hadoopConfig.setBoolean(PI_QUERY_BINARY, isBinary);
  }

  @SuppressWarnings("deprecation")
  public Object getQuery() throws XQueryException
  {
    // getRaw skips Hadoop's ${...} variable expansion, so query text containing such sequences is
    // returned exactly as stored.
    String queryText = m_hadoopConfig.getRaw(PI_QUERY);
    if (queryText == null)
      return null;

    // A missing or non-"true" binary flag yields false, so the text is returned as a String;
    // otherwise it is decoded from Base64 back to bytes.
    return Boolean.valueOf(m_hadoopConfig.getRaw(PI_QUERY_BINARY)) ?
      XMLBeansUtil.validateBase64Binary(queryText): queryText;
  }

  /**
   * Stored as a comma-separated list, for example {3, 7, 12} becomes "3,7,12". An empty array
   * stores an empty string.
   */
  @SuppressWarnings("deprecation")
  public void setQueryExpressionId(int[] ids)
  {
    StringBuilder buf = new StringBuilder(64);
    for(int id: ids)
    {
      if (buf.length() > 0)
        buf.append(',');

      buf.append(id);
    }

    m_hadoopConfig.set(PI_QUERY_EXPRESSION_ID, buf.toString());
  }

  @SuppressWarnings("deprecation")
  public int[] getQueryExpressionId()
  {
    String property = m_hadoopConfig.getRaw(PI_QUERY_EXPRESSION_ID);
    if (property == null)
      return null;

    List<String> tokens = new ArrayList<String>();
    // The loop body is empty; each iteration adds the next comma-separated token. For "3,7,12" the
    // list becomes ["3","7","12"], and an empty string gives no tokens and so an empty array.
    for (StringTokenizer st = new StringTokenizer(property, ",");
      st.hasMoreTokens();
      tokens.add(st.nextToken()));

    int[] ret = new int[tokens.size()];
    for (int i = 0; i < ret.length; i++)
      ret[i] = Integer.parseInt(tokens.get(i));

    return ret;
  }

  @SuppressWarnings("deprecation")
  public void setQueryPlanChecksum(byte[] checksum)
  {
    // The checksum bytes are stored as Base64 text; getQueryPlanChecksum decodes them back.
    String value = BEA_Base64Token.serialize(checksum);
    m_hadoopConfig.set(PI_QUERY_PLAN_CHECKSUM, value);
  }

  @SuppressWarnings("deprecation")
  public byte[] getQueryPlanChecksum()
  {
    // A decoding failure means the stored value is corrupt, so it is raised as an unchecked
    // IllegalStateException instead of a checked error.
    try
    {
      String value = m_hadoopConfig.getRaw(PI_QUERY_PLAN_CHECKSUM);
      return XMLBeansUtil.validateBase64Binary(value);
    }
    catch(XQueryException xqe)
    {
      throw new IllegalStateException(xqe);
    }
  }

  public TimeZone getUserTimeZone()
  {
    String timeZoneId = getTrimmed(P_TIMEZONE);
    // Java's TimeZone returns GMT for an ID it does not recognise, so a misspelled zone does not
    // produce null here.
    return timeZoneId != null ? TimeZone.getTimeZone(timeZoneId) : null;
  }

  @SuppressWarnings("deprecation")
  public void setQueryTimeZone(DayTimeDuration timezone)
  {
    // The duration's decimal value is written with toPlainString, so the value read back by
    // getQueryTimeZone has no exponent.
    String value = timezone.getDecimalValue().toPlainString();
    m_hadoopConfig.set(PI_QUERY_TIMEZONE, value);
  }

  /**
   * Static so that code holding only a Hadoop Configuration can read the value. A value that does
   * not parse as a BigDecimal becomes an IllegalStateException.
   */
  @SuppressWarnings("deprecation")
  public static DayTimeDuration getQueryTimeZone(Configuration hadoopConfig)
  {
    try
    {
      String value = hadoopConfig.get(PI_QUERY_TIMEZONE);

      return value != null ? new DayTimeDuration(new BigDecimal(value)) : null;
    }
    catch(NumberFormatException nfe)
    {
      throw new IllegalStateException(nfe);
    }
  }

  @SuppressWarnings("deprecation")
  public void setQueryTimestamp(Calendar startTime)
  {
    // Stored in the xs:dateTime text form produced by Convert; getQueryTimestamp parses it back
    // with an XML validator.
    m_hadoopConfig.set(PI_QUERY_TIMESTAMP, Convert.toDateTime(startTime).toString());
  }

  @SuppressWarnings("deprecation")
  public Calendar getQueryTimestamp(SimpleXMLValidator validator)
  {
    try
    {
      String value = m_hadoopConfig.get(PI_QUERY_TIMESTAMP);
      if (value == null)
        return null;

      // The value is validated as xs:dateTime and the resulting token converted back to a
      // Calendar; failures become IllegalStateException.
      DateTimeToken dateTimeToken = (DateTimeToken)validator.validate(value,
        XMLSchemaType.DATETIME, BasicTokenFactory.INSTANCE);
      return Convert.toCalendar(dateTimeToken.getDateTimeValue());
    }
    catch(XQueryException xqe)
    {
      throw new IllegalStateException(xqe);
    }
  }

  @SuppressWarnings("deprecation")
  public void setSourceLocation(XQuerySourceLocation srcLoc)
  {
    if (srcLoc == null)
      return;

    String uri = srcLoc.uri();
    if (uri != null)
      m_hadoopConfig.set(PI_SOURCE_LOC_URI, uri);

    int line = srcLoc.line();
    int column = srcLoc.column();
    // The position is written only when a line or column is known. It is stored as the two strings
    // "line,column", which getSourceLocation expects as exactly two parts.
    if (line > 0 || column > 0)
      m_hadoopConfig.setStrings(PI_SOURCE_LOC_POS,
        new String[] {String.valueOf(line), String.valueOf(column)});
  }

  @SuppressWarnings("deprecation")
  public XQuerySourceLocation getSourceLocation()
  {
    if (m_srcLoc == null)
    {
      String uri = m_hadoopConfig.get(PI_SOURCE_LOC_URI);
      String[] pos = m_hadoopConfig.getStrings(PI_SOURCE_LOC_POS);
      // With neither key set there is no location, and nothing is cached, so later calls check the
      // configuration again.
      if (uri == null && pos == null)
        return null;

      m_srcLoc = new XQuerySourceLocation(uri);
      // A position list with any other number of parts is ignored, and the location keeps only its
      // URI.
      if (pos != null && pos.length == 2)
        m_srcLoc.setLineColumn(Integer.parseInt(pos[0]), Integer.parseInt(pos[1]));
    }

    return m_srcLoc;
  }

  @SuppressWarnings("deprecation")
  public void setSourceFormat(OXHDataFormat format)
  {
    m_hadoopConfig.set(PI_SOURCE_FORMAT, format.getName());
  }

  @SuppressWarnings("deprecation")
  public OXHDataFormat getSourceFormat()
  {
    String format = m_hadoopConfig.getRaw(PI_SOURCE_FORMAT);
    if (format == null)
      return null;

    // A stored name that no known format matches is reported as IllegalArgumentException with that
    // name.
    OXHDataFormat ret = OXHDataFormat.findByName(format);
    if (ret == null)
      throw new IllegalArgumentException(format);

    return ret;
  }

  @SuppressWarnings("deprecation")
  public void setSourceOperatorId(String opId)
  {
    m_hadoopConfig.set(PI_SOURCE_OP_ID, opId);
  }

  @SuppressWarnings("deprecation")
  public String getSourceOperatorId()
  {
    return m_hadoopConfig.get(PI_SOURCE_OP_ID);
  }

  @SuppressWarnings("deprecation")
  public void setOperatorParameters(String opId, Properties properties)
  {
    // Each entry is stored under the internal op prefix, the operator id, a dot and the property
    // name; for operator "3" and key "path" that gives "oracle.hadoop.xquery.internal.op3.path".
    final String prefix = PI_OP_PREFIX + opId;
    for(final String key: properties.stringPropertyNames())
    {
      final String value = properties.getProperty(key);
      m_hadoopConfig.set(prefix + '.' + key, value);
    }
  }

  @SuppressWarnings("deprecation")
  public Properties getOperatorParameters(String opId)
  {
    final String prefix = PI_OP_PREFIX + opId;
    // regex matching all keys under the operator prefix, and no other operator's
    final String pattern = "^" + prefix.replace(".", "\\.") + "\\.";
    final Map<String, String> map = m_hadoopConfig.getValByRegex(pattern);

    final Properties properties = new Properties();
    for(Map.Entry<String, String> entry: map.entrySet())
      properties.setProperty(entry.getKey().substring(prefix.length() + 1),
        entry.getValue());

    return properties;
  }

  @SuppressWarnings("deprecation")
  public void setOutputOperatorMap(Map<String, String> mapping)
  {
    m_hadoopConfig.setStrings(PI_OUTPUT_OPERATOR_MAP, CollectionTools.mapToArray(mapping));
  }

  @SuppressWarnings("deprecation")
  public Map<String, String> getOutputOperatorMap()
  {
    // When nothing is stored, the result is an empty immutable map, and otherwise an unmodifiable
    // map.
    String[] array = m_hadoopConfig.getStrings(PI_OUTPUT_OPERATOR_MAP);
    if (array == null)
      return Collections.emptyMap();

    final Map<String, String> mapping = new HashMap<String, String>();
    CollectionTools.arrayToMap(array, mapping);

    return Collections.unmodifiableMap(mapping);
  }

  @SuppressWarnings("deprecation")
  public void setMediaType(String mediaType)
  {
    m_hadoopConfig.set(PI_MEDIA_TYPE, mediaType);
  }

  @SuppressWarnings("deprecation")
  public String getMediaType()
  {
    return m_hadoopConfig.getRaw(PI_MEDIA_TYPE);
  }

  /**
   * A media type stored in the configuration takes priority; otherwise the value comes from the
   * adapter parameters, including any charset, or null if they have none.
   */
  @SuppressWarnings("deprecation")
  public String getMediaType(OXHParameters parameters) throws XQueryException
  {
    final String mediaType = getMediaType();
    if (mediaType != null)
      return mediaType;

    final MimeType mimeType = parameters.getMediaTypeWithCharset();
    return mimeType != null ? mimeType.toString() : null;
  }

  @SuppressWarnings("deprecation")
  public Locale getLocale(String property) throws XQueryException
  {
    // The property holds one to three comma-separated parts: language, then country, then variant,
    // for example "en,US" gives Locale("en","US").
    final String[] parameters = getTrimmedStrings(property);
    if (parameters == null)
      return null;

    switch(parameters.length)
    {
      case 1:
        return new Locale(parameters[0]);
      case 2:
        return new Locale(parameters[0], parameters[1]);
      case 3:
        return new Locale(parameters[0], parameters[1], parameters[2]);
    }

    // Any other number of parts is reported as OXH0034 together with the property name and its raw
    // value.
    throw OXHException.OXH0034.create(property, m_hadoopConfig.get(property));
  }

  public void setJobFinal(boolean jobFinal)
  {
    m_hadoopConfig.setBoolean(PI_JOB_FINAL, jobFinal);
  }

  @SuppressWarnings("deprecation")
  public boolean isJobFinal()
  {
    // A missing value reads as false because Boolean.valueOf(null) is false.
    return Boolean.valueOf(m_hadoopConfig.getRaw(PI_JOB_FINAL));
  }

  public void setJobHasReduce(boolean hasReduce)
  {
    m_hadoopConfig.setBoolean(PI_JOB_HAS_REDUCE, hasReduce);
  }

  @SuppressWarnings("deprecation")
  public boolean getJobHasReduce()
  {
    return Boolean.valueOf(m_hadoopConfig.getRaw(PI_JOB_HAS_REDUCE));
  }

  public void setJobReduceKeyCount(int value)
  {
    m_hadoopConfig.setInt(PI_JOB_REDUCE_KEY_COUNT, value);
  }

  public int getJobReduceKeyCount()
  {
    // Minus one signals that the count was never set.
    return m_hadoopConfig.getInt(PI_JOB_REDUCE_KEY_COUNT, -1);
  }

  public void setJobReduceFDCount(int value)
  {
    m_hadoopConfig.setInt(PI_JOB_REDUCE_FD_COUNT, value);
  }

  public int getJobReduceFDCount()
  {
    return m_hadoopConfig.getInt(PI_JOB_REDUCE_FD_COUNT, -1);
  }

  @SuppressWarnings("deprecation")
  public void setInputGroup(int inputNumber, Path inputPath)
  {
    // Group numbers start at 0 and must be set without gaps, because getInputGroup stops at the
    // first number that has no entry.
    if (inputNumber < 0)
      throw new IllegalArgumentException(String.valueOf(inputNumber));

    String value = inputPath != null
      ? inputPath.toUri().toString() : INPUT_GROUP_NULL_MASK;

    m_hadoopConfig.set(PI_INPUT_GROUP_PREFIX + inputNumber, value);
  }

  @SuppressWarnings("deprecation")
  public int getInputGroup(Path inputPath)
  {
    final URI uri = inputPath.toUri();

    // Scans numbers from 0 up to the first one with no entry. With groups 0="-" and 1="/data/a",
    // the path "/data/a" gives 1 and "/data/b" gives -1.
    for (int i = 0; ; i++)
    {
      String property = m_hadoopConfig.getRaw(PI_INPUT_GROUP_PREFIX + i);
      if (property == null)
        return i == 0 ? 0 : -1;

      // Entries stored for a null path never match a real path; others are compared as URIs, not
      // as raw strings.
      if (!property.equals(INPUT_GROUP_NULL_MASK) &&
        URI.create(property).equals(uri))
      {
        return i;
      }
    }
  }

  /**
   * Jars go to Hadoop's "tmpjars" list and other resources to "tmpfiles", which are the lists
   * Hadoop ships with a submitted job.
   */
  public void setLibPath(List<URI> jars, List<URI> resources, boolean append)
  {
    setPaths(jars, HADOOP_P_TMPJARS, append);
    setPaths(resources, HADOOP_P_TMPFILES, append);
  }

  private void setPaths(List<URI> uriList, String property, boolean append)
  {
    // A null or empty list leaves the property untouched even when append is false, so existing
    // entries are not cleared.
    if (uriList == null || uriList.isEmpty())
      return;

    String[] array = new String[uriList.size()];
    int index = 0;
    for (URI uri : uriList)
      array[index++] = uri.toString();

    if (append)
    {
      String[] previous = m_hadoopConfig.getStrings(property);
      // In append mode the existing entries come first and the new ones follow; no duplicates are
      // removed.
      if (previous != null && previous.length > 0)
        array = (String[])ArrayUtils.addAll(previous, array);
    }

    m_hadoopConfig.setStrings(property, array);
  }

  public String getTrimmed(String property)
  {
    return getTrimmed(m_hadoopConfig, property);
  }

  public static String getTrimmed(Configuration conf, String property)
  {
    String value = conf.get(property);
    // Unlike Hadoop's getTrimmed, this keeps an empty string as an empty string and returns null
    // only when the key is absent.
    return value != null ? value.trim() : null;
  }

  public String[] getTrimmedStrings(String property)
  {
    return getTrimmedStrings(m_hadoopConfig, property);
  }

  public static String[] getTrimmedStrings(Configuration conf, String property)
  {
    String[] ret = conf.getStrings(property);

    // Each element is trimmed in place in the array that getStrings returned, so " en , US " gives
    // ["en","US"].
    if (ret != null && ret.length > 0)
    {
      for (int i = 0; i < ret.length; i++)
        ret[i] = ret[i].trim();
    }

    return ret;
  }

  /**
   * Configures Log4J library for OXH parameters.
   */
  public static void configureLog4J(Configuration conf)
  {
    // Only the "log4j.logger.oracle.hadoop.xquery" key is read, so the settings affect only that
    // logger tree.
    final String key = LOG4J_ORACLE_HADOOP_XQUERY;
    final String value = conf.get(key);

    if (value != null)
    {
      Properties properties = new Properties();
      properties.setProperty(key, value.trim());

      // Passes Log4J a property set that holds just this one logger setting, with its value
      // trimmed.
      PropertyConfigurator.configure(properties);
    }
  }
}
