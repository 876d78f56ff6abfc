/*
 * Checks %oracle:put functions handled by the loader adapter. In the text case, table EMP is
 * described in a metadata file and the delimited output file is read back. In the database case,
 * EMP is created in an in-memory Derby database over JDBC, and the put is pointed at it with
 * connection properties. The inserted rows are then queried back on the same connection. The last
 * test shows that a put whose parameters don't fit the table's columns fails before any job runs.
 */
package oracle.hadoop.xquery.adapter.olh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.hadoop.xquery.QueryRun;
import oracle.hadoop.xquery.cli.CliRun;

import org.junit.Test;

/**
 * Database loader queries run end to end from the program's start: %oracle:put functions whose
 * rows the loader writes as delimited text or inserts into an embedded database.
 */
public class OlhQueryTest extends QueryRun
{
    private static final String IMPORT = "import module \"oxh:text\";\n";

    @Test
    public void loadsLinesAsDelimitedText() throws Exception
    {
        write("in/a.txt", "ann\nbob\n");
        // Three columns, NAME, ID and HIRED, in the same order as the parameters of local:emp.
        String meta = write("emp.xml", "<TABLE owner=\"SCOTT\" name=\"EMP\"><COLUMN name=\"NAME\" type=\"VARCHAR2\"/>"
            + "<COLUMN name=\"ID\" type=\"NUMBER\"/><COLUMN name=\"HIRED\" type=\"DATE\"/></TABLE>");
        // tableMetadataFile is given a file: URI, hence toURI. fieldTerminator "|" separates the
        // fields of each output line.
        CliRun r = query(IMPORT + "declare %oracle:put(\"text\") %oracle-property:tableMetadataFile(\"" + new File(meta).toURI()
            + "\") %oracle-property:output.fieldTerminator(\"|\") "
            + "function local:emp($name as xs:string?, $id as xs:decimal?, $hired as item()*) external;\n"
            + "for $line in text:collection(\"" + path("in/a.txt") + "\") return local:emp($line, 7.5, \"2020-01-02T03:04:05\")");
        assertEquals(r.err, 0, r.code);
        // Each input line gives one row of the name, the decimal 7.5 and the timestamp string as
        // passed, joined by "|". The file lands under out/emp.
        assertEquals(Arrays.asList("ann|7.5|2020-01-02T03:04:05", "bob|7.5|2020-01-02T03:04:05"),
            Files.readAllLines(new File(path("out/emp/part-m-00000")).toPath(), StandardCharsets.UTF_8));
    }

    @Test
    public void insertsLinesIntoADatabaseTable() throws Exception
    {
        // The database name comes from the hash of the run's directory, so each run gets its own
        // in-memory database. create=true makes it on the first connect.
        String url = "jdbc:derby:memory:olh" + Math.abs(path("").hashCode()) + ";create=true";
        try (Connection c = DriverManager.getConnection(url, "scott", "tiger"))
        {
            // NOTE is not among the put's columns, so it stays null in every row. DECIMAL(5,1)
            // holds 7.5 exactly.
            c.createStatement().execute("CREATE TABLE EMP (ID DECIMAL(5,1), NAME VARCHAR(9), HIRED TIMESTAMP, NOTE VARCHAR(9))");
            write("in/a.txt", "ann\nbob\n");
            // %oracle:columns maps the three parameters in order to NAME, ID and HIRED of the
            // table created above, and targetTable names it.
            CliRun r = query(IMPORT + "declare %oracle:put %oracle:columns(\"name\", \"id\", \"hired\") %oracle-property:targetTable(\"emp\") "
                + "%oracle-property:connection.url(\"" + url + "\") %oracle-property:connection.user(\"scott\") "
                + "%oracle-property:connection.password(\"tiger\") "
                + "function local:emp($name as xs:string?, $id as xs:decimal?, $hired as item()*) external;\n"
                + "for $line in text:collection(\"" + path("in/a.txt") + "\") return local:emp($line, 7.5, \"2020-01-02T03:04:05\")");
            assertEquals(r.err, 0, r.code);
            List<String> rows = new ArrayList<String>();
            ResultSet rs = c.createStatement().executeQuery("SELECT NAME, ID, HIRED, NOTE FROM EMP ORDER BY NAME");
            while (rs.next())
            {
                // HIRED is read as a Timestamp, so the string passed as "2020-01-02T03:04:05"
                // comes back in JDBC form as "2020-01-02 03:04:05.0".
                rows.add(rs.getString(1) + " " + rs.getBigDecimal(2) + " " + rs.getTimestamp(3) + " " + rs.getString(4));
            }
            assertEquals(Arrays.asList("ann 7.5 2020-01-02 03:04:05.0 null", "bob 7.5 2020-01-02 03:04:05.0 null"), rows);
        }
    }

    @Test
    public void signatureNotMatchingTheTableIsACompileError() throws Exception
    {
        // A two-column table, NAME and ID, against which the signatures below are checked.
        String meta = new File(write("emp.xml", "<TABLE owner=\"SCOTT\" name=\"EMP\"><COLUMN name=\"NAME\" type=\"VARCHAR2\"/>"
            + "<COLUMN name=\"ID\" type=\"NUMBER\"/></TABLE>")).toURI().toString();
        String put = IMPORT + "declare %oracle:put(\"text\") %oracle-property:tableMetadataFile(\"" + meta + "\") function local:emp(";
        // body closes the signature and opens the call with $line. Each case appends the rest of
        // the call's arguments.
        String body = ") external;\nfor $line in text:collection(\"" + path("in/none") + "\") return local:emp($line";
        // One parameter for two columns must be refused with OLH0016.
        CliRun r = query(put + "$name as xs:string?" + body + ")");
        assertEquals(2, r.code);
        assertTrue(r.err, r.err.contains("OLH0016"));
        // Two parameters, but $id is declared xs:string for the NUMBER column ID, which must be
        // refused with OLH0017.
        r = query(put + "$name as xs:string?, $id as xs:string" + body + ", $line)");
        assertEquals(2, r.code);
        assertTrue(r.err, r.err.contains("OLH0017"));
    }
}
