// Stand-in for the key/value store client (oracle.kv): request limits, held by the store configuration.
package oracle.kv;

public class RequestLimitConfig {

  private final int maxActiveRequests;
  private final int requestThresholdPercent;
  private final int nodeLimitPercent;

  public RequestLimitConfig(int maxActiveRequests, int requestThresholdPercent, int nodeLimitPercent) {
    this.maxActiveRequests = maxActiveRequests;
    this.requestThresholdPercent = requestThresholdPercent;
    this.nodeLimitPercent = nodeLimitPercent;
  }
}
