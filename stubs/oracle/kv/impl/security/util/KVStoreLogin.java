// Stand-in for the key/value store client (oracle.kv.impl.security.util): reads the security (login)
// properties file that the store configuration then holds.
package oracle.kv.impl.security.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class KVStoreLogin {

  private KVStoreLogin() {
  }

  /** The properties in the file; IllegalArgumentException if it cannot be read. */
  public static Properties createSecurityProperties(String securityFile) {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(securityFile)) {
      props.load(in);
    } catch (IOException | RuntimeException e) {
      throw new IllegalArgumentException("Cannot read the security file " + securityFile + ": " + e, e);
    }
    return props;
  }
}
