// Stand-in for the database loader's utilities (oracle.hadoop.utils), written from the project's callers.

package oracle.hadoop.utils;

import org.apache.hadoop.util.VersionInfo;

/** Names the Hadoop generation the loader runs on. */
public final class HadoopCompatibility
{
  private HadoopCompatibility() {}

  /** The major version of the Hadoop on the class path, e.g. "2". */
  public static String getCompatibility()
  {
    String v = VersionInfo.getVersion();
    int dot = v.indexOf('.');
    return dot < 0 ? v : v.substring(0, dot);
  }
}
