// Stand-in for the key/value store client (oracle.kv): the settings a store is opened with. The store name
// picks the store's directory; the other settings are held as given (there is no server to apply them to).
package oracle.kv;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class KVStoreConfig {

  private final String storeName;
  private final String[] helperHosts;
  private Consistency consistency = Consistency.NONE_REQUIRED;
  private Durability durability = Durability.COMMIT_NO_SYNC;
  private RequestLimitConfig requestLimit = new RequestLimitConfig(100, 90, 80);
  private Properties securityProperties;
  private long requestTimeoutMs = 5000;
  private long socketOpenTimeoutMs = 3000;
  private long socketReadTimeoutMs = 30000;
  private long lobTimeoutMs = 10000;
  private String lobSuffix = ".lob";

  public KVStoreConfig(String storeName, String... helperHostPort) {
    this.storeName = storeName;
    this.helperHosts = helperHostPort.clone();
  }

  public String getStoreName() {
    return storeName;
  }

  public String[] getHelperHosts() {
    return helperHosts.clone();
  }

  public KVStoreConfig setConsistency(Consistency consistency) {
    this.consistency = consistency;
    return this;
  }

  public Consistency getConsistency() {
    return consistency;
  }

  public KVStoreConfig setDurability(Durability durability) {
    this.durability = durability;
    return this;
  }

  public Durability getDurability() {
    return durability;
  }

  public KVStoreConfig setRequestLimit(RequestLimitConfig requestLimit) {
    this.requestLimit = requestLimit;
    return this;
  }

  public RequestLimitConfig getRequestLimit() {
    return requestLimit;
  }

  public void setSecurityProperties(Properties securityProperties) {
    this.securityProperties = securityProperties;
  }

  public Properties getSecurityProperties() {
    return securityProperties;
  }

  public KVStoreConfig setRequestTimeout(long timeout, TimeUnit unit) {
    requestTimeoutMs = unit.toMillis(timeout);
    return this;
  }

  public long getRequestTimeout(TimeUnit unit) {
    return unit.convert(requestTimeoutMs, TimeUnit.MILLISECONDS);
  }

  public KVStoreConfig setSocketOpenTimeout(long timeout, TimeUnit unit) {
    socketOpenTimeoutMs = unit.toMillis(timeout);
    return this;
  }

  public long getSocketOpenTimeout(TimeUnit unit) {
    return unit.convert(socketOpenTimeoutMs, TimeUnit.MILLISECONDS);
  }

  public KVStoreConfig setSocketReadTimeout(long timeout, TimeUnit unit) {
    socketReadTimeoutMs = unit.toMillis(timeout);
    return this;
  }

  public long getSocketReadTimeout(TimeUnit unit) {
    return unit.convert(socketReadTimeoutMs, TimeUnit.MILLISECONDS);
  }

  public KVStoreConfig setLOBTimeout(long timeout, TimeUnit unit) {
    lobTimeoutMs = unit.toMillis(timeout);
    return this;
  }

  public long getLOBTimeout(TimeUnit unit) {
    return unit.convert(lobTimeoutMs, TimeUnit.MILLISECONDS);
  }

  public KVStoreConfig setLOBSuffix(String lobSuffix) {
    this.lobSuffix = lobSuffix;
    return this;
  }

  public String getLOBSuffix() {
    return lobSuffix;
  }
}
