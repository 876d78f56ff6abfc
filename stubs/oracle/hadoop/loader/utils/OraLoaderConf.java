// Stand-in for the database loader (oracle.hadoop.loader), written from the project's callers.

package oracle.hadoop.loader.utils;

/** Names of the loader's configuration properties. */
public final class OraLoaderConf
{
  private OraLoaderConf() {}

  /** Each constant's toString() is its property name. */
  public enum PROPERTY
  {
    LIBJARS("oracle.hadoop.loader.libjars"),
    SHARED_LIBS("oracle.hadoop.loader.sharedLibs"),
    OLH_HOME("oracle.hadoop.loader.olh_home"),
    /** Path (on the job's file system) of the loader map file that OraLoader reads. */
    LOADER_MAP_FILE("oracle.hadoop.loader.loaderMapFile"),
    PRINT_DEPRECATION_WARNINGS("oracle.hadoop.loader.printDeprecationWarnings");

    private final String name;

    PROPERTY(String name)
    {
      this.name = name;
    }

    @Override
    public String toString()
    {
      return name;
    }
  }
}
