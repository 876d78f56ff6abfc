// Stand-in for the key/value store client (oracle.kv): a key with its value, as store iterators return them.
package oracle.kv;

public class KeyValueVersion {

  private final Key key;
  private final Value value;

  public KeyValueVersion(Key key, Value value) {
    this.key = key;
    this.value = value;
  }

  public Key getKey() {
    return key;
  }

  public Value getValue() {
    return value;
  }
}
