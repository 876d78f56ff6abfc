// Stand-in for the key/value store client (oracle.kv): the settings a store is opened with. The store name
// picks the store's directory; the other settings are held as given (there is no server to apply them to).
package oracle.kv;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class KVStoreConfig {

  private final String storeName;
  private final String[] helperHosts;
  private Consistency consistency;
  private Durability durability;
  private RequestLimitConfig requestLimit;
  private Properties securityProperties;
  private long requestTimeoutMs;

  public KVStoreConfig(String storeName, String... helperHostPort) {
    this.storeName = storeName;
    this.helperHosts = helperHostPort.clone();
  }

  public String getStoreName() {
    return storeName;
  }

  public KVStoreConfig setConsistency(Consistency consistency) {
    this.consistency = consistency;
    return this;
  }

  public KVStoreConfig setDurability(Durability durability) {
    this.durability = durability;
    return this;
  }

  public KVStoreConfig setRequestLimit(RequestLimitConfig requestLimit) {
    this.requestLimit = requestLimit;
    return this;
  }

  public void setSecurityProperties(Properties securityProperties) {
    this.securityProperties = securityProperties;
  }

  /** Reached through the callers' reflective oracle.hadoop.xquery.kv.config.&lt;name&gt; settings. */
  public KVStoreConfig setRequestTimeout(long timeout, TimeUnit unit) {
    requestTimeoutMs = unit.toMillis(timeout);
    return this;
  }
}
