// Stand-in for the key/value store client (oracle.kv.impl.util): parses a consistency setting.
package oracle.kv.impl.util;

import oracle.kv.Consistency;

public final class ExternalDataSourceUtils {

  private ExternalDataSourceUtils() {
  }

  /** ABSOLUTE, NONE_REQUIRED or NONE_REQUIRED_NO_MASTER, in any case; IllegalArgumentException otherwise. */
  public static Consistency parseConsistency(String consistency) {
    for (Consistency c : new Consistency[] {Consistency.ABSOLUTE, Consistency.NONE_REQUIRED,
        Consistency.NONE_REQUIRED_NO_MASTER}) {
      if (c.getName().equalsIgnoreCase(consistency)) {
        return c;
      }
    }
    throw new IllegalArgumentException("Unknown consistency: " + consistency);
  }
}
