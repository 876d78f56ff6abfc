// Stand-in for the database loader (oracle.hadoop.loader), written from the project's callers.
//
// Table metadata comes either from a database, through standard JDBC metadata
// (DatabaseMetaData.getColumns), or from a metadata file in this plain XML form:
//
//   <TABLE owner="SCOTT" name="EMP">
//     <COLUMN name="EMPNO" type="NUMBER"/>
//     <COLUMN name="ENAME" type="VARCHAR2"/>
//     <COLUMN name="HIREDATE" type="DATE"/>
//   </TABLE>
//
// The root element is TABLE; its attributes owner (the schema) and name are optional. Each COLUMN,
// in table order, has a name as the database stores it (upper case unless created quoted) and a
// type, one of the Enums.COL_TYPE names: NUMBER, DATE, TIMESTAMP, TIMESTAMPTZ, TIMESTAMPLTZ, RAW,
// VARCHAR2, CHAR, INTERVALYM, INTERVALDS, BINARY_FLOAT, BINARY_DOUBLE (also CLOB, BLOB, OTHER, which
// the loader does not take). Anything else is an IllegalArgumentException.

package oracle.hadoop.loader.metadata;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Reads the metadata of one table. */
public class DBMetadata
{
  private final Table table;

  /** Reads a metadata file (the XML form above). */
  public DBMetadata(Reader reader) throws IOException, SAXException, ParserConfigurationException
  {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setExpandEntityReferences(false);
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Element root = f.newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement();
    if (!"TABLE".equals(root.getTagName()))
      throw new IllegalArgumentException("metadata root element must be TABLE, not " + root.getTagName());

    List<Column> columns = new ArrayList<>();
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (!(n instanceof Element))
        continue;
      Element e = (Element)n;
      String name = attribute(e, "name");
      String type = attribute(e, "type");
      if (!"COLUMN".equals(e.getTagName()) || name == null || type == null)
        throw new IllegalArgumentException("expected COLUMN with name and type, found " + e.getTagName());
      columns.add(new Column(name, Enums.COL_TYPE.valueOf(type.toUpperCase(Locale.ROOT)), Types.OTHER));
    }
    if (columns.isEmpty())
      throw new IllegalArgumentException("metadata file lists no COLUMN");
    table = new Table(attribute(root, "owner"), attribute(root, "name"), columns);
  }

  /**
   * Reads the columns of schema.table (stored names, matched exactly) from the database.
   */
  public DBMetadata(Connection conn, String schema, String tableName) throws SQLException
  {
    DatabaseMetaData md = conn.getMetaData();
    TreeMap<Integer, Column> columns = new TreeMap<>();
    try (ResultSet rs = md.getColumns(null, schema, tableName, "%"))
    {
      while (rs.next())
      {
        // The names are search patterns ('_' matches any character), so only exact matches count.
        if ((schema != null && !schema.equals(rs.getString("TABLE_SCHEM")))
            || !tableName.equals(rs.getString("TABLE_NAME")))
          continue;
        int sqlType = rs.getInt("DATA_TYPE");
        columns.put(rs.getInt("ORDINAL_POSITION"),
                    new Column(rs.getString("COLUMN_NAME"), toColType(sqlType), sqlType));
      }
    }
    if (columns.isEmpty())
      throw new SQLException("table " + (schema == null ? "" : schema + ".") + tableName + " not found");
    table = new Table(schema, tableName, new ArrayList<>(columns.values()));
  }

  public Table getTable()
  {
    return table;
  }

  private static Enums.COL_TYPE toColType(int sqlType)
  {
    switch (sqlType)
    {
    case Types.VARCHAR: case Types.NVARCHAR: case Types.LONGVARCHAR: case Types.LONGNVARCHAR:
      return Enums.COL_TYPE.VARCHAR2;
    case Types.CHAR: case Types.NCHAR:
      return Enums.COL_TYPE.CHAR;
    case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER: case Types.BIGINT:
    case Types.SMALLINT: case Types.TINYINT:
      return Enums.COL_TYPE.NUMBER;
    case Types.DATE:
      return Enums.COL_TYPE.DATE;
    case Types.TIMESTAMP:
      return Enums.COL_TYPE.TIMESTAMP;
    case Types.TIMESTAMP_WITH_TIMEZONE:
      return Enums.COL_TYPE.TIMESTAMPTZ;
    case Types.BINARY: case Types.VARBINARY:
      return Enums.COL_TYPE.RAW;
    case Types.REAL:
      return Enums.COL_TYPE.BINARY_FLOAT;
    case Types.FLOAT: case Types.DOUBLE: // JDBC FLOAT is double precision
      return Enums.COL_TYPE.BINARY_DOUBLE;
    case Types.CLOB: case Types.NCLOB:
      return Enums.COL_TYPE.CLOB;
    case Types.BLOB:
      return Enums.COL_TYPE.BLOB;
    default:
      return Enums.COL_TYPE.OTHER;
    }
  }

  private static String attribute(Element e, String name)
  {
    String v = e.getAttribute(name).trim();
    return v.isEmpty() ? null : v;
  }
}
