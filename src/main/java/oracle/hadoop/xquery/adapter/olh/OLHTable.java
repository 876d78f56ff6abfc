/*
 * Loads a target table's column metadata, preferring a live database connection and falling back
 * to a metadata file named in the configuration when connecting fails. The user's column list, if
 * given, picks and orders the columns; each chosen column is stored under its position in that
 * list, and otherwise under its position in the table. Everything is resolved in the constructor,
 * and the other methods only read the resulting maps. From these maps come the Avro record schema
 * (fields C0, C1, ... that each allow null), the XQuery type for each column type, and the loader
 * map XML that links each field to a database column name.
 */
package oracle.hadoop.xquery.adapter.olh;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.hadoop.loader.Utils;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.Table;
import oracle.hadoop.utils.DBUtils;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.exceptions.OXHMessages;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.util.IOTools;
import oracle.xml.xquery.xdbc.util.XQueryLogger;

import org.apache.avro.Schema;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Holds a table's column metadata, keyed by column position, together with the schema and table
 * name used in the loader map.
 */
class OLHTable
{
  private Table table;
  /**
   * Total number of columns in the table, which can be more than the number of columns selected.
   */
  private int                        count;
  /**
   * The three column maps share keys 0..n-1, where n is the number of selected columns; the
   * type-name map uses string keys so it can be matched against parameter lookups.
   */
  private Map<Integer, String> columnIdToDBName;
  private Map<String, String>  columnIdToDBTypeName;
  private Map<Integer, Enums.COL_TYPE>     columnIdToDBType;
  static final String    UTF8 = "UTF-8";
  private static final String COLUMN_NAME_PREFIX = "C";
  /**
   * Name given to the Avro record.
   */
  static final String TABLE = "TABLE";
  private String               schema;
  private String         tableName;

  /**
   * Set only when the schema is taken from the connection's user name, so that the loader map then
   * has no SCHEMA element.
   */
  private boolean         excludeSchemaFromLoaderMap;

  /**
   * Resolves the table, selects the user's columns, and fills the maps; every failure is raised as
   * an OLH error at loc.
   */
  OLHTable(Configuration conf, List<String> attributeNames,
           XQuerySourceLocation loc, OXHContext context)
    throws XQueryException
  {
    Connection conn = null;
    Reader reader = null;

    XQueryLogger logger = context.getLogger();

    if (logger.isDebugEnabled())
    {
      logger.debug(OLHParameters.OLHProperty.CONNECTION_URL + " " +
                  conf.get(OLHParameters.OLHProperty.CONNECTION_URL.getConfigPropertyName()));
      logger.debug(OLHParameters.OLHProperty.CONNECTION_USER + " " +
                  conf.get(OLHParameters.OLHProperty.CONNECTION_USER.getConfigPropertyName()));
      logger.debug(OLHParameters.OLHProperty.TARGET_TABLE + " " +
                  conf.get(OLHParameters.OLHProperty.TARGET_TABLE.getConfigPropertyName()));
    }

    try
    {
      // Any exception while connecting switches to the metadata file instead of failing.
      conn = Utils.getConnection(conf);
    }
    catch (Exception e)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug(OXHMessages.get(40, e), e);
      }
      // handle connection failure and presence of table metadata file
      String metadataFile = OXHConfiguration.getTrimmed(conf,
          OLHParameters.OLHProperty.TABLE_METADATA_FILE.getConfigPropertyName());

      // With neither a connection nor a metadata file, there is no way to learn the columns.
      if (metadataFile == null)
      {
        throw OXHException.OLH0001.create(loc);
      }

      // Opened here and closed in the finally block below, together with the connection.
      reader = getReader(metadataFile, conf, UTF8, loc);
    }

    try
    {
      // this information is used in all cases
      String str = null;

      // unpack schema / name
      str = OXHConfiguration.getTrimmed(conf,
          OLHParameters.OLHProperty.TARGET_TABLE.getConfigPropertyName());

      try
      {
        // When a table name is configured, a qualified name such as S.T gives schema S and table
        // T; an unqualified T leaves arr[0] null, so the schema falls back to the configured
        // connection user.
        if (str != null)
        {
          String[] arr = DBUtils.splitTableName(str);
          schema = arr[0] == null ? OXHConfiguration.getTrimmed(conf,
              OLHParameters.OLHProperty.CONNECTION_USER.getConfigPropertyName()) : arr[0];
          tableName = arr[1];
        }
      }
      catch (ParseException p)
      {
        throw OXHException.OLH0002.create(loc, p, str);
      }

      if (reader != null)
      {
        // this object is used for loader map generation later
        DBMetadata dbMetadata = null;

        try
        {
          dbMetadata = new DBMetadata(reader);
        }
        catch (Exception ex)
        {
          throw OXHException.OLH0005.create(loc, ex, ex.getMessage());
        }

        table = dbMetadata.getTable();

        // Configured values take precedence, and the file's owner and name fill only what is still
        // missing.
        if (schema == null)
        {
          schema = table.getOwner();
        }

        if (tableName == null)
        {
          tableName = table.getName();
        }

        // Fails if the file supplies neither value.
        checkSchemaAndTableName(loc);
      }
      else
      {
        // validate schema / name
        try
        {
          if (schema == null)
          {
            // The name falls back to the connection's user, and that name is then left out of the
            // loader map.
            schema = conn.getMetaData().getUserName();
            excludeSchemaFromLoaderMap = true;
          }
        }
        catch (SQLException sq)
        {
          throw OXHException.OLH0021.create(loc, sq, sq.getMessage());
        }

        checkSchemaAndTableName(loc);

        DBMetadata dbMetadata = null;
        try
        {
          // this object is used for loader map generation later
          dbMetadata = new DBMetadata(conn,
                                      DBUtils.normalizeSQLName(schema),
                                      DBUtils.normalizeSQLName(tableName));
        }
        catch (Exception ex)
        {
          throw OXHException.OLH0006.create(loc, ex, ex.getMessage(), schema, tableName);
        }

        table = dbMetadata.getTable();
      }
    }
    finally
    {
      // The connection and the metadata file serve only to read the columns.
      IOTools.closeQuietly(reader);
      if (conn != null)
      {
        try
        {
          conn.close();
        }
        catch (SQLException e)
        {
          // nothing is lost: the table's columns have been read
        }
      }
    }

    // these collections are keyed by the position in the user's column list,
    // which may differ from the table's column order.
    columnIdToDBName = new HashMap<>();
    columnIdToDBTypeName= new HashMap<>();
    columnIdToDBType= new HashMap<>();

    // detect columns
    count = table.getColumnCount();

    // validate number of specified columns doesn't exceed number in table
    if (attributeNames != null && attributeNames.size() > count)
    {
      throw OXHException.OLH0007.create(loc,
                                        String.valueOf(attributeNames.size()),
                                        String.valueOf(count));
    }

    List<String> normalizedNames = null;

    if (attributeNames != null)
    {
      // Names are normalized so they can be compared with the names the table's columns report.
      normalizedNames = new ArrayList<>(attributeNames.size());
      for (String n : attributeNames)
        normalizedNames.add(DBUtils.normalizeSQLName(n));
    }

    Set<String> found = new HashSet<>();

    // Walks the columns in table order but files each match under its position in the user's list;
    // for example, a user list (y, x) over a table in order x, y puts x under key 1 and y under
    // key 0.
    for (int i=0; i < count; i++)
    {
      // OLH column ordinality begins with 1.
      Column column = table.getColumn(i+1);
      String name = column.getName();
      int index = -1;

      if (normalizedNames != null)
      {
        index = normalizedNames.indexOf(name);

        if (index != -1)
        {

          // detect duplicates amongst the user-specified column names
          if (Collections.frequency(normalizedNames, name) > 1)
            throw OXHException.OLH0008.create(loc, name);
          else
          {
            found.add(name);
          }

          // user-specified column name by position
          columnIdToDBName.put(index, attributeNames.get(index));
          // String name of column's JDBC datatype
          columnIdToDBTypeName.put(String.valueOf(index), column.getColumnType().name());
          // Enum of column's JDBC datatype
          columnIdToDBType.put(index, column.getColumnType());
        }
      }
      else
      {
        // Without a name list, every column is selected in table order.
        columnIdToDBName.put(i, name);
        columnIdToDBTypeName.put(String.valueOf(i), column.getColumnType().name());
        columnIdToDBType.put(i, column.getColumnType());
      }
    }

    if (normalizedNames != null)
    {
      // Each name must have matched a column; together with the duplicate check, this guarantees
      // the keys run from 0 to size-1 with no gaps.
      for (String m : normalizedNames)
      {
        if (!found.contains(m))
          throw OXHException.OLH0009.create(loc, m);
      }
    }
  }

  // check validity of user input by basic test of table metadata
  private void checkSchemaAndTableName(XQuerySourceLocation loc)
  throws XQueryException
  {
    if (schema == null)
      throw OXHException.OLH0003.create(loc);

    if (tableName == null)
      throw OXHException.OLH0004.create(loc);
  }

  /**
   * The location is parsed as a URI so that it picks its own file system; a syntax error maps to
   * OLH0010 and an I/O failure maps to OLH0011.
   */
  private Reader getReader(String location,
                Configuration conf, String charset, XQuerySourceLocation loc)
    throws XQueryException
  {
    try
    {
      URI uri = new URI(location);
      FileSystem fs = FileSystem.get(uri, conf);
      return new BufferedReader(
        new InputStreamReader(fs.open(new Path(uri.toString())),
                              charset));
    }
    catch (URISyntaxException e)
    {
      throw OXHException.OLH0010.create(loc, e, location,
                                        e.getMessage());
    }
    catch (IOException ioe)
    {
      throw OXHException.OLH0011.create(loc, ioe, location,
                                        ioe.getMessage());
    }
  }

  /**
   * Number of selected columns, not the table's total.
   */
  int getColumnCount()
  {
    return columnIdToDBName.size();
  }

  /**
   * Builds one field per selected position, C0 to C(n-1), each a union of its mapped type and
   * null; for example, NUMBER and RAW columns give C0 as a union of string and null and C1 as a
   * union of bytes and null.
   */
  String getAvroSchema() throws XQueryException
  {
    int columnCount = columnIdToDBType.size();
    List<Schema.Field> fields = new ArrayList<>();

    for (int i=0; i < columnCount; i++)
    {
      List<Schema> typeList = new ArrayList<>();

      typeList.add(Schema.create(getAvroPrimitiveType(columnIdToDBType.get(i))));
      // NULLs handling in OXH - nillable
      typeList.add(Schema.create(Schema.Type.NULL));

      Schema.Field f =
        new Schema.Field(COLUMN_NAME_PREFIX + i,
                         Schema.createUnion(typeList), null, null);

      fields.add(f);
    }

    // A record named TABLE, with no namespace or doc, and not an error type.
    Schema schema = Schema.createRecord(TABLE, null, null, false);
    schema.setFields(fields);

    return schema.toString();
  }

  // maps a DB column type to the Avro type of its field
  private Schema.Type getAvroPrimitiveType(Enums.COL_TYPE columnType)
    throws XQueryException
  {
    // Numbers, dates, timestamps and intervals travel as strings, RAW as bytes, and the binary
    // floating types as native float and double; any other type fails with OLH0012.
    switch (columnType)
    {
    case NUMBER:
      return Schema.Type.STRING;
    case DATE:
    case TIMESTAMP:
    case TIMESTAMPTZ:
    case TIMESTAMPLTZ:
      return Schema.Type.STRING;
    case RAW:
      return Schema.Type.BYTES;
    case VARCHAR2:
    case CHAR:
      return Schema.Type.STRING;
    case INTERVALYM:
    case INTERVALDS:
      return Schema.Type.STRING;
    case BINARY_FLOAT:
      return Schema.Type.FLOAT;
    case BINARY_DOUBLE:
      return Schema.Type.DOUBLE;
    default:
      throw OXHException.OLH0012.create(columnType.name());
    }
  }

  /**
   * Maps from OLH column type name to XQuery type.
   * @param dbColumnType name of the DB column type
   * @return the XQuery type for values of that column
   * @throws XQueryException if the column type is not supported
   */
  static XQueryType getXQueryType(String dbColumnType)
    throws XQueryException
  {
    // valueOf throws IllegalArgumentException for a name that is not an enum constant, before the
    // switch is reached.
    switch (Enums.COL_TYPE.valueOf(dbColumnType))
    {
    case VARCHAR2:
    case CHAR:
        return XQueryType.of(XQueryType.STRING, 2);
    case NUMBER:
      return XQueryType.of(XQueryType.DECIMAL, 2);
    case DATE:
    case TIMESTAMP:
    case TIMESTAMPTZ:
    case TIMESTAMPLTZ:
      return XQueryType.of(XQueryType.DATETIME, 2);
    case INTERVALYM:
      return XQueryType.of(XQueryType.YEARMONTHDURATION, 2);
    case INTERVALDS:
      return XQueryType.of(XQueryType.DAYTIMEDURATION, 2);
    case RAW:
      return XQueryType.of(XQueryType.HEXBINARY, 2);
    case BINARY_DOUBLE:
      return XQueryType.of(XQueryType.DOUBLE, 2);
    case BINARY_FLOAT:
      return XQueryType.of(XQueryType.FLOAT, 2);
    default:
      throw OXHException.OLH0012.create(dbColumnType);
    }
  }

  /**
   * Returns the map itself, keyed by the column's position written as a decimal string.
   */
  Map<String, String> getTypes()
  {
    return columnIdToDBTypeName;
  }

  /**
   * These types get format="xmlschema" in the loader map.
   */
  private boolean isDateTimeType(Enums.COL_TYPE colType)
  {
    switch (colType)
    {
    case DATE:
    case TIMESTAMP:
    case TIMESTAMPTZ:
    case TIMESTAMPLTZ:
      return true;
    }
    return false;
  }

  /**
   * Builds XML such as <TABLE>T</TABLE><COLUMN field="C0">NAME</COLUMN>, with one COLUMN per
   * selected position, in key order.
   */
  String getLoaderMap()
  {
    StringBuilder sb = new StringBuilder(
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
      "<LOADER_MAP>\n");

    // The schema is omitted when it was only taken from the connection's user name.
    if (!excludeSchemaFromLoaderMap)
      sb.append("<SCHEMA>").append(schema).append("</SCHEMA>\n");

    sb.append("<TABLE>").append(tableName).append("</TABLE>\n");

    for (int i=0; i < columnIdToDBName.size(); i++)
    {
      sb.append("<COLUMN field=\"").append(COLUMN_NAME_PREFIX).append(i).append("\"");
      // Date and time columns are marked with format="xmlschema".
      if (isDateTimeType(columnIdToDBType.get(i)))
        sb.append(" format=\"xmlschema\"");
      sb.append(">").append(columnIdToDBName.get(i)).append("</COLUMN>\n");
    }

    sb.append("</LOADER_MAP>");

    return sb.toString();
  }
}
