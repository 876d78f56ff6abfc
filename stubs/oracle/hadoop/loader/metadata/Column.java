// Stand-in for the database loader (oracle.hadoop.loader), written from the project's callers.

package oracle.hadoop.loader.metadata;

/** One table column: its stored (normalized) name and its type. */
public class Column
{
  private final String name;
  private final Enums.COL_TYPE type;
  private final int sqlType;

  Column(String name, Enums.COL_TYPE type, int sqlType)
  {
    this.name = name;
    this.type = type;
    this.sqlType = sqlType;
  }

  public String getName()
  {
    return name;
  }

  public Enums.COL_TYPE getColumnType()
  {
    return type;
  }

  /** The java.sql.Types code reported by the database, or Types.OTHER for a metadata file column. */
  public int getSqlType()
  {
    return sqlType;
  }
}
