// Stand-in for the key/value store client (oracle.kv): a read consistency policy. It is held by the store
// configuration; one local copy of the data is always consistent.
package oracle.kv;

public class Consistency {

  public static final Consistency ABSOLUTE = new Consistency("ABSOLUTE");
  public static final Consistency NONE_REQUIRED = new Consistency("NONE_REQUIRED");
  public static final Consistency NONE_REQUIRED_NO_MASTER = new Consistency("NONE_REQUIRED_NO_MASTER");

  private final String name;

  private Consistency(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
