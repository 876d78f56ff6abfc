// Stand-in for the database loader (oracle.hadoop.loader), written from the project's callers.

package oracle.hadoop.loader.metadata;

/** Enumerations of the loader's table metadata. */
public final class Enums
{
  private Enums() {}

  /**
   * Column types. The first twelve are the ones the loader takes; CLOB, BLOB and OTHER stand for
   * any column type it does not take.
   */
  public enum COL_TYPE
  {
    NUMBER, DATE, TIMESTAMP, TIMESTAMPTZ, TIMESTAMPLTZ, RAW, VARCHAR2, CHAR, INTERVALYM, INTERVALDS,
    BINARY_FLOAT, BINARY_DOUBLE, CLOB, BLOB, OTHER
  }
}
