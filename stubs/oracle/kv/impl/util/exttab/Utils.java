// Stand-in for the key/value store client (oracle.kv.impl.util.exttab): the older consistency parser.
package oracle.kv.impl.util.exttab;

import oracle.kv.Consistency;
import oracle.kv.impl.util.ExternalDataSourceUtils;

public final class Utils {

  private Utils() {
  }

  public static Consistency parseConsistency(String consistency) {
    return ExternalDataSourceUtils.parseConsistency(consistency);
  }
}
