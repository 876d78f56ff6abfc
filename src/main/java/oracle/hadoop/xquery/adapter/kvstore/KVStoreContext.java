/*
 * Opens a KVStore connection from Hadoop configuration properties and shares it per OXH context.
 * get looks the instance up in the context registry; the first time, it creates one under a lock
 * on the registry, stores it, and registers it so that the context closes the store. create reads
 * the store name and hosts, then optional consistency, security and prefixed properties, and each
 * prefixed property becomes a Durability, a RequestLimitConfig or a call to a matching
 * KVStoreConfig setter found by reflection. The consistency and security parsers are loaded by
 * class name once and cached. Callers reach the store through KVStoreHandle, whose close leaves
 * the shared store open.
 */
package oracle.hadoop.xquery.adapter.kvstore;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.exceptions.OXHInternalException;
import oracle.hadoop.xquery.util.HadoopCloseable;
import oracle.hadoop.xquery.util.Procedure;
import oracle.kv.Durability;
import oracle.kv.FaultException;
import oracle.kv.KVStore;
import oracle.kv.KVStoreConfig;
import oracle.kv.KVStoreFactory;
import oracle.kv.KVVersion;
import oracle.kv.RequestLimitConfig;
import oracle.kv.avro.AvroCatalog;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.runtime.util.CloseableResource;

import org.apache.avro.Schema;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.StringUtils;

/**
 * Holds the shared KVStore connection of an OXH context.
 */
public final class KVStoreContext implements HadoopCloseable
{
  private KVStoreContext(KVStoreConfig config) throws XQueryException
  {
    try{
      // A FaultException while connecting is rethrown as KVST0018, so a context instance exists
      // only once its store has opened.
      m_kvStore = KVStoreFactory.getStore(config);
      m_kvStoreHandle = new KVStoreHandle();
    }
    catch(FaultException x){
      // TODO: use JDBC errors?
      throw OXHException.KVST0018.create(x,x.toString());
    }
  }

  public AvroCatalog getAvroCatalog() throws XQueryException
  {
    // Catalog access failures are rethrown as KVST0019 with the fault's text.
    try{
      return m_kvStore.getAvroCatalog();
    }
    catch(FaultException x){
      // TODO: use JDBC errors?
      throw OXHException.KVST0019.create(x,x.toString());
    }
  }

  /**
   * All callers get the same handle, and closing it does not close the store.
   */
  public KVStoreHandle getKVStore()
  {
    return m_kvStoreHandle;
  }

  public void close() throws IOException, InterruptedException
  {
    // The context registers this object with addCloseable in get, which is how the shared store
    // gets closed.
    m_kvStore.close();
  }

  public static KVStoreContext get(OXHContext context) throws XQueryException
  {
    final Map<Object, Object> registry = context.getRegistry();
    final Class<?> registryKey = KVStoreContext.class;

    // The first read is unlocked; the read is repeated inside the synchronized block so that two
    // racing threads do not both create a store.
    KVStoreContext instance = (KVStoreContext) registry.get(registryKey);
    if( instance == null){
      synchronized(registry){
        instance = (KVStoreContext) registry.get(registryKey);
        if( instance==null ){
          instance = create(context.getConfiguration());
          // put must find no earlier entry, because the check above ran under the same lock.
          if( registry.put(registryKey,instance)!=null ){
            throw new IllegalStateException();
          }
          context.addCloseable(instance);
        }
      }
    }
    return instance;
  }

  /**
   * Implements the KVStoreContext factory. Creates a new KVStoreContext
   * from the supplied OXH configuration properties.
   */
  public static KVStoreContext create(OXHConfiguration configuration)
    throws XQueryException
  {
    // The current client version decides below whether security settings are applied at all.
    KVVersion kvVersion = KVVersion.CURRENT_VERSION;

    // create a new KVStoreConfig
    Configuration conf = configuration.getHadoopConfiguration();

    String storeName = conf.get("oracle.kv.kvstore");
    if( storeName == null ){
      throw OXHException.KVST0004.create();
    }

    // Missing or empty hosts fail with the same KVST0004 error as a missing store name.
    String storeHosts[] = configuration.getTrimmedStrings("oracle.kv.hosts");
    if( storeHosts == null || storeHosts.length == 0 ){
      throw OXHException.KVST0004.create();
    }

    KVStoreConfig kvConfig = new KVStoreConfig(storeName,storeHosts);
    String str;

    if( (str = configuration.getTrimmed("oracle.kv.consistency"))!=null ){
      getParseConsistency().execute(kvConfig,str);
    }

    // Security settings are read only for client major version 3 or later; on earlier clients the
    // property is ignored.
    if( kvVersion.getMajor() >= 3 ){
      if( (str = conf.get("oracle.kv.security"))!=null ){
        getParseSecurity().execute(kvConfig,str);
      }
    }

    // look for custom properties with the KV config prefix

    String prefix = KVStoreParameters.P_OXH_KV_CONFIG;
    int prefixLen= prefix.length();

    for(Iterator<Map.Entry<String, String>> I = conf.iterator();
      I.hasNext();){
      Map.Entry<String,String> property = I.next();
      String key = property.getKey();

      // The length check ensures a non-empty name remains after the prefix, which
      // setKVStoreConfigProperty relies on when it reads name.charAt(0).
      if (key.length() > prefixLen && key.startsWith(prefix) ){

        // trim off the prefix
        String name = key.substring(prefixLen);
        // Durability and request limit are compared with the full key, not the trimmed name, and
        // are parsed specially instead of by reflection.
        if( KVStoreParameters.P_OXH_KV_CONFIG_DURABILITY.equals(key) ){
          kvConfig.setDurability(parseDurability(configuration, key));
          continue;
        }
        if( KVStoreParameters.P_OXH_KV_CONFIG_REQUEST_LIMIT.equals(key) ){
          kvConfig.setRequestLimit(parseRequestLimit(configuration, key));
          continue;
        }
        // Every other prefixed property is passed on as a setter call, and an unknown name fails
        // there with KVST0017.
        setKVStoreConfigProperty(kvConfig,name, configuration.getTrimmed(key));
      }
    }

    return new KVStoreContext(kvConfig);
  }

  /**
   * Reads up to three parts as master sync, replica sync and replica acknowledgement, starting
   * from the COMMIT_NO_SYNC values; for example parts {"sync", "", "simple_majority"} give SYNC,
   * the default replica sync, and SIMPLE_MAJORITY.
   */
  private static Durability parseDurability(
    OXHConfiguration configuration,
    String          key)
    throws XQueryException
  {
    String[] parts = configuration.getTrimmedStrings(key);
    // More than three parts, or a part that names no enum constant, are reported as KVST0014 with
    // the raw property value.
    if( parts.length>3){
      throw OXHException.KVST0014.create(
        configuration.getHadoopConfiguration().get(key));
    }

    Durability tmp = Durability.COMMIT_NO_SYNC;
    Durability.SyncPolicy masterSync   = tmp.getMasterSync();
    Durability.SyncPolicy replicaSync  = tmp.getReplicaSync();
    Durability.ReplicaAckPolicy replicaAck  = tmp.getReplicaAck();

    for(int i = 0; i < parts.length; ++i ){
      String str = parts[i];
      if( !str.isEmpty() ){
        // Upper-casing lets lower-case values such as "no_sync" match the enum constant names.
        str = str.toUpperCase();
        switch(i){
        case 0: try {
          masterSync=Durability.SyncPolicy.valueOf(str);
          } catch(IllegalArgumentException x_) {
            throw OXHException.KVST0014.create(x_,
              configuration.getHadoopConfiguration().get(key));
          }
          break;
        case 1: try {
          replicaSync=Durability.SyncPolicy.valueOf(str);
          } catch(IllegalArgumentException x_) {
            throw OXHException.KVST0014.create(x_,
              configuration.getHadoopConfiguration().get(key));
          }
          break;
        case 2: try {
          replicaAck=Durability.ReplicaAckPolicy.valueOf(str);
          } catch(IllegalArgumentException x_) {
            throw OXHException.KVST0014.create(x_,
              configuration.getHadoopConfiguration().get(key));
          }
          break;
        default:
          throw new IllegalStateException(String.valueOf(i));
        }
      }
    }
    return new Durability(masterSync,replicaSync,replicaAck);
  }

  /**
   * Parses up to three integers for the request limit configuration;
   * empty or missing parts keep their defaults.
   */
  private static RequestLimitConfig parseRequestLimit(
    OXHConfiguration configuration,
    String           key)
    throws XQueryException
  {
    String[] parts = configuration.getTrimmedStrings(key);
    if( parts.length>3){
      throw OXHException.KVST0015.create(
        configuration.getHadoopConfiguration().get(key));
    }

    // Each of the three parts replaces one default by position; for example parts {"", "75"} give
    // 100, 75 and 80.
    int maxActiveRequests        = 100;    // TODO: better defaults?
    int requestThresholdPercent  = 90;
    int nodeLimitPercent         = 80;

    for(int i = 0; i < parts.length; ++i ){
      String str = parts[i];
      if( !str.isEmpty() ){
        try {
          switch(i){
          case 0:
            maxActiveRequests=Integer.parseInt(str);
            break;
          case 1:
            requestThresholdPercent=Integer.parseInt(str);
            break;
          case 2:
            nodeLimitPercent=Integer.parseInt(str);
            break;
          }
        } catch(NumberFormatException x_) {
          throw OXHException.KVST0015.create(x_,
            configuration.getHadoopConfiguration().get(key));
        }
      }
    }

    return new RequestLimitConfig(maxActiveRequests, requestThresholdPercent, nodeLimitPercent);
  }

  /**
   * Cached parser, created once per class loader; volatile makes the unlocked read in the getter
   * see a fully assigned reference.
   */
  private static volatile Procedure PARSE_CONSISTENCY;
  private static Procedure getParseConsistency()
  {
    Procedure instance = PARSE_CONSISTENCY;
    if( instance == null ){
      synchronized(KVStoreContext.class){
        instance = PARSE_CONSISTENCY;
        if( instance == null) {
          KVVersion version = KVVersion.CURRENT_VERSION;
          // The "3b" parser is chosen for versions 3.0.14 and later, for example 3.0.14, 3.1.0 or
          // 4.x, and "2" for older ones such as 3.0.13.
          String suffix =
            ((version.getMajor()>3) ||
            (version.getMajor()==3 && version.getMinor()>=1) ||
            (version.getMajor()==3 && version.getMinor()==0 && version.getPatch()>=14))?
            "3b":"2";
          PARSE_CONSISTENCY = instance = (Procedure)newInstance(
            OXHDataFormat.KV.getClassName("ParseConsistency"+suffix));
        }
      }
    }
    return instance;
  }

  private static volatile Procedure PARSE_SECURITY;
  private static Procedure getParseSecurity()
  {
    Procedure instance = PARSE_SECURITY;
    if( instance == null ){
      synchronized(KVStoreContext.class){
        instance = PARSE_SECURITY;
        if( instance == null) {
          PARSE_SECURITY = instance = (Procedure)newInstance(
            OXHDataFormat.KV.getClassName("ParseSecurity3"));
        }
      }
    }
    return instance;
  }

  /**
   * Reflection failures are wrapped in OXHInternalException, an unchecked exception, so callers
   * need no throws clause.
   */
  private static Object newInstance(String className_)
  {
    try {
      return Class.forName(className_).newInstance();
    } catch (InstantiationException x_) {
      throw new OXHInternalException(x_);
    } catch (IllegalAccessException x_) {
      throw new OXHInternalException(x_);
    } catch (ClassNotFoundException x_) {
      throw new OXHInternalException(x_);
    }
  }

  /**
   * Dynamic method invocation -- ugh!
   */
  private static void setKVStoreConfigProperty(
    KVStoreConfig kvStoreConfig,
    String        name,
    String        str)
    throws XQueryException
  {
    // reformulate "maxConnectionCount" to "setMaxConnectionCount"

    int nameLen             = name.length();
    String partName         = name.substring(1);

    String setPrefix        = "set";
    int setLen              = setPrefix.length();

    setting: {
      for(Method method : kvStoreConfig.getClass().getMethods() ){
        String methodName = method.getName();

        // For example name "socketReadTimeout" matches setSocketReadTimeout: lengths 20 = 3 + 17,
        // the fourth character 'S' is the upper-cased 's', and the rest equals "ocketReadTimeout".
        boolean match = methodName.length() == setLen+nameLen &&
          methodName.startsWith(setPrefix) &&
          methodName.charAt(setLen)==Character.toUpperCase(name.charAt(0)) &&
          methodName.substring(setLen+1).equals(partName);

        if( match ){
          Object args[] = null;

          // Supported parameter types: String, int, long, String[], long+TimeUnit
          Class<?> parmTypes[] = method.getParameterTypes();
          switch(parmTypes.length){
          case 1:
            Class<?> clz = parmTypes[0];
            if( String.class.equals(clz) ){
              // A setter whose parameter type is not listed leaves args null, and the loop goes on
              // to the next method, so another overload with the same name can still match.
              args = new Object[]{String.valueOf(str)};
            }
            else if( int.class.equals(clz) ){
              try {
                args = new Object[]{Integer.valueOf(str)};
              } catch (NumberFormatException x_) {
                throw OXHException.KVST0016.create(x_,name,str);
              }
            }
            else if( long.class.equals(clz) ){
              try {
                args = new Object[]{Long.valueOf(str)};
              } catch (NumberFormatException x_) {
                throw OXHException.KVST0016.create(x_,name,str);
              }
            }
            else if( String[].class.equals(clz) ){
              // tokenize the string prop...
              args = new Object[]{StringUtils.split(str)};
            }
            break;
          case 2:
            if( long.class.equals(parmTypes[0]) &&
                TimeUnit.class.equals(parmTypes[1]))
            {
              try {
                // The long plus TimeUnit form pairs the parsed number with
                // KVStoreParameters.KV_TIMEUNIT as its unit.
                args = new Object[]{Long.valueOf(str),
                                    KVStoreParameters.KV_TIMEUNIT};
              } catch (NumberFormatException x_) {
                throw OXHException.KVST0016.create(x_,name,str);
              }
            }
            break;
          } // end switch (parmTypes.length)

          if( args != null ){
            try {
              method.invoke(kvStoreConfig, args);
            } catch (IllegalAccessException x_) {
              throw OXHException.KVST0016.create(x_,name,str);
            } catch (InvocationTargetException x_) {
              throw OXHException.KVST0016.create(x_,name,str);
            }
            // Leaving the labeled block skips the KVST0017 error below, which is reached only when
            // no usable setter was found.
            break setting;
          }
        } // end if (match)
      } // end for()

      throw OXHException.KVST0017.create(name);
    } // end setting:
  }

  public static Schema getKVStoreSchema(
    String schemaName,
    OXHContext oxhCntx,
    XQuerySourceLocation loc)
    throws XQueryException
  {
    // Looks the name up among the current schemas of the shared store's Avro catalog, opening the
    // store first if this context has none yet.
    Schema schema =
      get(oxhCntx).getAvroCatalog().getCurrentSchemas().get(schemaName);
    if (schema == null)
      throw OXHException.AVRO0004.create(loc, schemaName);
    return schema;
  }

  /**
   * A non-static inner class, so each handle reads the store field of its owning context.
   */
  public final class KVStoreHandle implements CloseableResource
  {
    private KVStoreHandle()
    {
    }

    public KVStore get()
    {
      return m_kvStore;
    }
    @Override
    public void close(){
      // ignore
    }
  }

  private final KVStore       m_kvStore;        // shared reference to the KVStore
  private final KVStoreHandle m_kvStoreHandle;  // the returned CloseableResource
}
