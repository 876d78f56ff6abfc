/*
 * Parses and carries the settings from the KV store adapter annotations for an operator. On the
 * master, loadMaster picks the API flavour from the annotation's namespace, then checks the method
 * annotation, the key flag and an optional Avro schema name against that flavour and the operator
 * kind. saveMaster writes the outcome into Properties, and loadWorker reads the same entries back
 * on workers. The nested enum ties each flavour to its namespace, its optional key annotation and
 * the annotations it accepts, and reports whether the installed KV library supports it.
 */
package oracle.hadoop.xquery.adapter.kvstore;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.adapter.avro.AvroFileParameters;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.operators.OXHOperatorKind;
import oracle.kv.KVVersion;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.util.Namespace;
import oracle.xml.xquery.xqjimpl.OXQCAnnotations;
import oracle.xml.xquery.xqjimpl.OXQCSerializationParameters;

/**
 * Abstracts properties of the KV store adapter annotations.
 */
public final class KVStoreParameters extends OXHParameters {
  //--------------------------------------------------------------------------
  // Static fields
  //--------------------------------------------------------------------------

  public static final Namespace NS_KV = OXHDataFormat.KV.getNamespaces()[0];

  /**
   * Configuration names built on the adapter's own prefix; entries under config. hold store
   * settings such as durability and request limit.
   */
  public static final String P_OXH_KV = OXHDataFormat.KV.getConfigPropertyPrefix();
  public static final String P_OXH_KV_CONFIG = P_OXH_KV + "config.";
  public static final String P_OXH_KV_CONFIG_DURABILITY = P_OXH_KV_CONFIG + "durability";
  public static final String P_OXH_KV_CONFIG_REQUEST_LIMIT = P_OXH_KV_CONFIG + "requestLimit";

  /**
   * These names sit under the oracle.kv. prefix instead of the adapter prefix.
   */
  public static final String P_ORA_KV = "oracle.kv.";
  public static final String P_KV_CONSISTENCY = P_ORA_KV + "consistency";
  public static final String P_KV_HOSTS = P_ORA_KV + "hosts";
  public static final String P_KV_KVSTORE = P_ORA_KV + "kvstore";
  public static final String P_KV_SECURITY = P_ORA_KV + "security";

  static final TimeUnit KV_TIMEUNIT = TimeUnit.MILLISECONDS;

  /**
   * Property key, qualified by the KV namespace, under which saveMaster stores the name of the API
   * constant.
   */
  private static final String KEY_API = NS_KV.createJavaQName("api").toString();

  private static final String METHOD_TIKA = OXHDataFormat.TIKA.getName();
  private static final String METHOD_JSON_TEXT = "jsontext";

  public static final boolean CREATE_FROM_JSON_EXACT = false;

  //--------------------------------------------------------------------------
  // Instance fields
  //--------------------------------------------------------------------------

  KVStoreAPI m_api;
  /**
   * Set only for methods the adapter handles itself (tika, avroxml, jsontext); any other method
   * goes through setMethod and leaves this null.
   */
  String m_methodExt;
  /**
   * Set only for the KV API, and only when the method is avroxml.
   */
  String m_avroSchemaName;
  /**
   * Whether results include the key; it stays false for TABLE, which has no key annotation.
   */
  boolean m_getKey;

  //--------------------------------------------------------------------------
  // Constructor
  //--------------------------------------------------------------------------

  KVStoreParameters() {}

  //--------------------------------------------------------------------------
  // OXHParameters override
  //--------------------------------------------------------------------------

  @Override
  public void loadMaster(QName annName, OXQCAnnotations annotations, Operator operator,
      OXHOperatorKind operatorKind, OXHConfiguration conf) throws XQueryException {
    // The API is used by the other load* methods
    m_api = loadAPI(annName, operator);

    super.loadMaster(annName, annotations, operator, operatorKind, conf);
    // loadGetKey and loadAvroSchemaName both read m_methodExt, so loadMethod must run before them.
    loadMethod(annName, annotations, operator, operatorKind);
    loadGetKey(annotations);
    loadAvroSchemaName(annotations, operator);
  }

  @Override
  protected boolean isRecognizedAnnotation(QName annName) {
    // Dereferences m_api, so this is valid only after m_api has been set.
    return m_api.getRecognizedAnnotations().contains(annName);
  }

  @Override
  public void saveMaster(Properties properties) {
    super.saveMaster(properties);

    // Stores the constant name (KV, LOB or TABLE) so that loadWorker can restore it with valueOf.
    properties.setProperty(KEY_API, m_api.name());

    if (m_methodExt != null) {
      properties.setProperty(KEY_METHOD_EXT, m_methodExt);
    }

    if (m_avroSchemaName != null) {
      properties.setProperty(AvroFileParameters.ANN_SCHEMA_KV.toString(), m_avroSchemaName);
    }

    // Written only for the APIs that have a key annotation, KV and LOB, using that annotation's
    // name as the key.
    if (m_api.getKeyAnnotation() != null) {
      properties.setProperty(m_api.getKeyAnnotation().toString(), Boolean.toString(m_getKey));
    }
  }

  @Override
  public void loadWorker(Properties properties, OXHConfiguration conf) throws XQueryException {
    super.loadWorker(properties, conf);

    // valueOf needs the entry that saveMaster wrote; a missing property makes this call fail.
    m_api = KVStoreAPI.valueOf(properties.getProperty(KEY_API));
    m_methodExt = properties.getProperty(KEY_METHOD_EXT);
    m_avroSchemaName = properties.getProperty(AvroFileParameters.ANN_SCHEMA_KV.toString());

    if (m_api.getKeyAnnotation() != null) {
      // Boolean.valueOf returns false when the entry is missing.
      m_getKey = Boolean.valueOf(properties.getProperty(m_api.getKeyAnnotation().toString()));
    }
  }

  //--------------------------------------------------------------------------
  // Public methods
  //--------------------------------------------------------------------------

  public KVStoreAPI getAPI() {
    return m_api;
  }

  @Override
  public String getMethod() {
    // A method handled by the adapter takes precedence over the one kept by the base class.
    return (m_methodExt != null) ? m_methodExt : super.getMethod();
  }

  public boolean isMethodAvroXML() {
    return "avroxml".equals(m_methodExt);
  }

  public boolean isMethodTika() {
    return METHOD_TIKA.equals(m_methodExt);
  }

  public boolean isMethodJsonText() {
    return METHOD_JSON_TEXT.equals(m_methodExt);
  }

  //--------------------------------------------------------------------------
  // Private methods
  //--------------------------------------------------------------------------

  private void loadMethod(QName annName, OXQCAnnotations annotations, Operator operator,
      OXHOperatorKind operatorKind) throws XQueryException {
    // Extract 'method' annotation
    String annValue = annotations.getString(annName);
    if (annValue == null) {
      // The method annotation is mandatory, and its absence is reported at the annotation's source
      // location.
      throw OXHException.OXH0004.create(annotations.getSourceLoc(annName), new Object[] { annName });
    }

    switch (m_api) {
      case KV:
        if (METHOD_TIKA.equals(annValue)) {
          // On the plain KV API, tika is allowed only for collection and get operators.
          if (operatorKind != OXHOperatorKind.COLLECTION && operatorKind != OXHOperatorKind.GET) {
            throw OXHException.OXH0005.create(annotations.getSourceLoc(annName),
                new Object[] { annValue });
          }

          m_methodExt = annValue;
        } else if ("avroxml".equals(annValue)) {
          m_methodExt = annValue;
        } else {
          // Any other value is passed to the base class's setMethod.
          setMethod(annValue, operator);
        }
        break;

      case LOB:
        // The LOB API rejects collection operators whatever the method is.
        if (operatorKind == OXHOperatorKind.COLLECTION) {
          throw OXHException.OXH0006.create(annotations.getSourceLoc(annName),
              new Object[] { annName });
        }

        if (METHOD_TIKA.equals(annValue)) {
          m_methodExt = annValue;
        } else {
          setMethod(annValue, operator);
        }
        break;

      case TABLE:
        // TABLE accepts only jsontext; every other value, including tika and avroxml, is an error.
        if (METHOD_JSON_TEXT.equals(annValue)) {
          m_methodExt = annValue;
        } else {
          throw OXHException.OXH0005.create(annotations.getSourceLoc(annName),
              new Object[] { annValue });
        }
        break;
    }
  }

  private void loadGetKey(OXQCAnnotations annotations) throws XQueryException {
    // TABLE has no case here, so its m_getKey keeps its current value.
    switch (m_api) {
      case KV:
      case LOB:
        // Keys are returned by default unless the output is plain text
        boolean defaultValue =
            !(m_methodExt == null
                && m_serParams.getMethodEnum() == OXQCSerializationParameters.SerializationMethod.TEXT);

        // An explicit key annotation overrides the default.
        m_getKey = getBoolean(annotations, m_api.getKeyAnnotation(), defaultValue);
        break;
    }
  }

  private void loadAvroSchemaName(OXQCAnnotations annotations, Operator operator)
      throws XQueryException {
    switch (m_api) {
      case KV:
        String schemaName = annotations.getString(AvroFileParameters.ANN_SCHEMA_KV);
        if (schemaName != null) {
          // A schema name is allowed only together with the avroxml method, which relies on
          // loadMethod having already run.
          if (!isMethodAvroXML()) {
            throw OXHException.KVST0003.create(annotations.getSourceLoc(AvroFileParameters.ANN_SCHEMA_KV),
                new Object[] { "avroxml" });
          }

          // The lookup result is discarded; only the name is kept and saved for workers.
          KVStoreContext.getKVStoreSchema(schemaName, OXHContext.get(operator.getContext()),
              annotations.getSourceLoc(AvroFileParameters.ANN_SCHEMA_KV));
          m_avroSchemaName = schemaName;
        }
        break;
    }
  }

  private static KVStoreAPI loadAPI(QName annName, Operator operator) throws XQueryException {
    // Maps the annotation's namespace URI to an API flavour. An unsupported flavour is rejected
    // with its name in lower case and the KV library version.
    KVStoreAPI value = KVStoreAPI.findByNamespace(annName.getNamespaceURI());
    if (!value.isSupported()) {
      throw OXHException.KVST0024.create(operator.getSourceLocation(),
          new Object[] { value.toString().toLowerCase(),
              KVVersion.CURRENT_VERSION.getNumericVersionString() });
    }

    return value;
  }

  //--------------------------------------------------------------------------
  // Inner classes
  //--------------------------------------------------------------------------

  public static enum KVStoreAPI {
    /**
     * Plain key/value API, which accepts its key annotation and the Avro schema annotation.
     */
    KV("kv", true) {
      @Override
      protected List<QName> createRecognizedAnnotations() {
        return
            Arrays.asList(new QName[] {
                m_keyAnnotation,
                AvroFileParameters.ANN_SCHEMA_KV });
      }
    },

    /**
     * LOB API, which accepts only its key annotation.
     */
    LOB("kv-lob", true) {
      @Override
      protected List<QName> createRecognizedAnnotations() {
        return Collections.singletonList(m_keyAnnotation);
      }
    },

    /**
     * Table API, created without a key annotation and usable only with KV 3.1 or later: 3.0
     * reports false, while 3.1 and 4.0 report true.
     */
    TABLE("kv-table", false) {
      @Override
      public boolean isSupported() throws XQueryException {
        KVVersion version = KVVersion.CURRENT_VERSION;
        return version.getMajor() > 3 || (version.getMajor() == 3 && version.getMinor() >= 1);
      }

      @Override
      protected List<QName> createRecognizedAnnotations() {
        return Collections.<QName>emptyList();
      }
    };

    /**
     * Cached once because values() returns a new array on every call.
     */
    private static final KVStoreAPI[] VALUES = KVStoreAPI.values();

    protected final Namespace m_namespace;
    protected final QName m_keyAnnotation;
    protected final List<QName> m_recognizedAnnotations;

    private KVStoreAPI(String namespaceName, boolean supportsKey) {
      // Each constant's namespace name must be known to the KV data format, or initializing the
      // enum fails with IllegalArgumentException.
      Namespace namespace = OXHDataFormat.KV.findNamespace(namespaceName);
      if (namespace == null) {
        throw new IllegalArgumentException(namespaceName);
      }

      m_namespace = namespace;
      // This must be assigned before createRecognizedAnnotations below, because the KV and LOB
      // overrides read it.
      m_keyAnnotation = (supportsKey) ? namespace.createJavaQName("key") : null;
      m_recognizedAnnotations = createRecognizedAnnotations();
    }

    public final Namespace getNamespace() {
      return m_namespace;
    }

    public final QName getKeyAnnotation() {
      return m_keyAnnotation;
    }

    public final List<QName> getRecognizedAnnotations() {
      return m_recognizedAnnotations;
    }

    public boolean isSupported() throws XQueryException {
      return true;
    }

    protected abstract List<QName> createRecognizedAnnotations();

    public static KVStoreAPI findByNamespace(String namespace) {
      // Scans the cached constants in order and returns null when no namespace URI matches.
      for (KVStoreAPI value : VALUES) {
        if (value.m_namespace.getURI().equals(namespace)) {
          return value;
        }
      }

      return null;
    }
  }
}
