// Stand-in for the key/value store client (oracle.kv): the client version. 3.5.0 enables the table API and
// the newer record reader and parsers in the callers.
package oracle.kv;

public final class KVVersion {

  public static final KVVersion CURRENT_VERSION = new KVVersion(3, 5, 0);

  private final int major;
  private final int minor;
  private final int patch;

  private KVVersion(int major, int minor, int patch) {
    this.major = major;
    this.minor = minor;
    this.patch = patch;
  }

  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }

  public int getPatch() {
    return patch;
  }

  public String getNumericVersionString() {
    return major + "." + minor + "." + patch;
  }

  @Override
  public String toString() {
    return getNumericVersionString();
  }
}
