// Stand-in for the key/value store client (oracle.kv.lob): the result of a LOB get.
package oracle.kv.lob;

import java.io.InputStream;

public class InputStreamVersion {

  private final InputStream in;

  public InputStreamVersion(InputStream in) {
    this.in = in;
  }

  public InputStream getInputStream() {
    return in;
  }
}
