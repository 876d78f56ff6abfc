// Stand-in for the database loader (oracle.hadoop.loader), written from the project's callers.

package oracle.hadoop.loader.lib.output;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.regex.Pattern;

import oracle.hadoop.loader.LoaderMap;
import oracle.hadoop.loader.Utils;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.Table;
import oracle.hadoop.utils.DBUtils;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroKey;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * Inserts each record into the loader map's table with a parameterised INSERT, over the connection
 * from Utils.getConnection (oracle.hadoop.loader.connection.url/.user/.password). Without a SCHEMA in
 * the map the connection's current schema is used. Map column names are matched to the table's
 * stored names exactly first, then in normalized form. Values are converted by column type (read from
 * the database): NUMBER to BigDecimal, date/time (format="xmlschema") to Timestamp, or to
 * OffsetDateTime for TIMESTAMPTZ with a zone, RAW to bytes, BINARY_FLOAT/DOUBLE as numbers, other
 * types as strings. Rows are sent in batches of oracle.hadoop.loader.connection.defaultExecuteBatch
 * (default 100) and committed when the task's writer closes. The output directory gets only the
 * job's success marker.
 */
public class JDBCOutputFormat extends FileOutputFormat<AvroKey<GenericRecord>, NullWritable>
{
  private static final Pattern ZONE = Pattern.compile(".*(Z|[+-]\\d\\d:\\d\\d)$");

  @Override
  public RecordWriter<AvroKey<GenericRecord>, NullWritable> getRecordWriter(TaskAttemptContext context)
    throws IOException
  {
    Configuration conf = context.getConfiguration();
    LoaderMap map = LoaderMap.read(conf);
    int batch = Math.max(1, conf.getInt("oracle.hadoop.loader.connection.defaultExecuteBatch", 100));
    Connection conn = null;
    try
    {
      conn = Utils.getConnection(conf);
      conn.setAutoCommit(false);
      String schema = map.getSchema() != null ? DBUtils.normalizeSQLName(map.getSchema()) : conn.getSchema();
      String tableName = DBUtils.normalizeSQLName(map.getTable());
      Table table = new DBMetadata(conn, schema, tableName).getTable();

      Column[] columns = new Column[map.size()];
      StringBuilder sql = new StringBuilder("INSERT INTO ");
      if (schema != null)
        sql.append(quote(schema)).append('.');
      sql.append(quote(tableName)).append(" (");
      for (int i = 0; i < columns.length; i++)
      {
        columns[i] = find(table, map.getColumn(i));
        sql.append(i > 0 ? ", " : "").append(quote(columns[i].getName()));
      }
      sql.append(") VALUES (");
      for (int i = 0; i < columns.length; i++)
        sql.append(i > 0 ? ", ?" : "?");
      sql.append(')');
      return new Writer(conn, conn.prepareStatement(sql.toString()), map, columns, batch);
    }
    catch (SQLException | RuntimeException e)
    {
      close(conn);
      throw new IOException("loader: cannot prepare the insert into " + map.getTable() + ": " + e.getMessage(), e);
    }
  }

  private static Column find(Table table, String name) throws SQLException
  {
    String normalized = DBUtils.normalizeSQLName(name);
    Column match = null;
    for (int i = 1; i <= table.getColumnCount(); i++)
    {
      Column c = table.getColumn(i);
      if (c.getName().equals(name))
        return c;
      if (c.getName().equals(normalized))
        match = c;
    }
    if (match == null)
      throw new SQLException("column " + name + " not found in table " + table.getName());
    return match;
  }

  private static String quote(String name)
  {
    return '"' + name.replace("\"", "\"\"") + '"';
  }

  private static void close(Connection conn)
  {
    try
    {
      if (conn != null)
        conn.close();
    }
    catch (SQLException e)
    {
      // already failing
    }
  }

  private static final class Writer extends RecordWriter<AvroKey<GenericRecord>, NullWritable>
  {
    private final Connection conn;
    private final PreparedStatement stmt;
    private final LoaderMap map;
    private final Column[] columns;
    private final int batch;
    private int pending;

    Writer(Connection conn, PreparedStatement stmt, LoaderMap map, Column[] columns, int batch)
    {
      this.conn = conn;
      this.stmt = stmt;
      this.map = map;
      this.columns = columns;
      this.batch = batch;
    }

    @Override
    public void write(AvroKey<GenericRecord> key, NullWritable value) throws IOException
    {
      try
      {
        for (int i = 0; i < columns.length; i++)
          set(i + 1, columns[i], map.value(key.datum(), i), map.isXmlSchemaFormat(i));
        stmt.addBatch();
        if (++pending >= batch)
        {
          stmt.executeBatch();
          pending = 0;
        }
      }
      catch (SQLException | RuntimeException e)
      {
        throw new IOException("loader: insert failed: " + e.getMessage(), e);
      }
    }

    private void set(int index, Column column, Object v, boolean xmlSchema) throws SQLException
    {
      if (v == null)
      {
        stmt.setNull(index, column.getSqlType());
        return;
      }
      switch (column.getColumnType())
      {
      case NUMBER:
        stmt.setBigDecimal(index, v instanceof BigDecimal ? (BigDecimal)v : new BigDecimal(v.toString()));
        break;
      case BINARY_FLOAT:
        stmt.setFloat(index, v instanceof Number ? ((Number)v).floatValue() : Float.parseFloat(v.toString()));
        break;
      case BINARY_DOUBLE:
        stmt.setDouble(index, v instanceof Number ? ((Number)v).doubleValue() : Double.parseDouble(v.toString()));
        break;
      case RAW:
        stmt.setBytes(index, (byte[])v);
        break;
      case DATE:
      case TIMESTAMP:
      case TIMESTAMPLTZ:
      case TIMESTAMPTZ:
        if (xmlSchema)
        {
          String s = v.toString().trim();
          boolean zoned = ZONE.matcher(s).matches();
          if (zoned && column.getColumnType() == Enums.COL_TYPE.TIMESTAMPTZ)
            stmt.setObject(index, OffsetDateTime.parse(s));
          else
            stmt.setTimestamp(index, zoned ? Timestamp.from(OffsetDateTime.parse(s).toInstant())
                                           : Timestamp.valueOf(LocalDateTime.parse(s)));
          break;
        }
        // fall through: a value in another format is left to the database
      default:
        stmt.setString(index, v.toString());
      }
    }

    @Override
    public void close(TaskAttemptContext context) throws IOException
    {
      try
      {
        if (pending > 0)
          stmt.executeBatch();
        conn.commit();
      }
      catch (SQLException e)
      {
        try
        {
          conn.rollback();
        }
        catch (SQLException ignored)
        {
          // the commit failure is reported
        }
        throw new IOException("loader: commit failed: " + e.getMessage(), e);
      }
      finally
      {
        JDBCOutputFormat.close(conn);
      }
    }
  }
}
