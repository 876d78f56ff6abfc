// Stand-in for the key/value store client (oracle.kv): the result of a get.
package oracle.kv;

public class ValueVersion {

  private final Value value;

  public ValueVersion(Value value) {
    this.value = value;
  }

  public Value getValue() {
    return value;
  }
}
