// Stand-in for the database loader (oracle.hadoop.loader), written from the project's callers.

package oracle.hadoop.loader.metadata;

import java.util.ArrayList;
import java.util.List;

/** A table's owner, name and columns in table order. */
public class Table
{
  private final String owner;
  private final String name;
  private final List<Column> columns;

  Table(String owner, String name, List<Column> columns)
  {
    this.owner = owner;
    this.name = name;
    this.columns = new ArrayList<>(columns);
  }

  /** The schema, or null when the metadata file names none. */
  public String getOwner()
  {
    return owner;
  }

  /** The table name, or null when the metadata file names none. */
  public String getName()
  {
    return name;
  }

  public int getColumnCount()
  {
    return columns.size();
  }

  /** The column at a 1-based position. */
  public Column getColumn(int position)
  {
    return columns.get(position - 1);
  }
}
