/*
 * Checks the text module and the command-line options through whole runs. Each test writes input
 * under the run's directory, runs a query through query and checks the exit code, the "part"
 * output lines or what was printed. A code of 0 means success, 2 a failed or rejected query, and 3
 * a run that skipped bad records. Tests that run twice pass -clean the second time.
 */
package oracle.hadoop.xquery.adapter.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import oracle.hadoop.xquery.QueryRun;
import oracle.hadoop.xquery.cli.CliRun;

import org.junit.Test;

/**
 * Text queries run end to end from the program's start, with the built-in functions and the
 * command-line options.
 */
public class TextQueryTest extends QueryRun
{
    private static final String IMPORT = "import module \"oxh:text\";\n";

    private void lines() throws Exception
    {
        write("in/a.txt", "x\ny\n");
        write("in/b.txt", "z\n");
    }

    @Test
    public void copiesLinesThenListsAndPrintsThem() throws Exception
    {
        lines();
        // A leftover file in the output directory, which -clean must remove.
        write("out/stale.txt", "old");
        // -ls lists the output files on standard output (hence "/out/part"), and -print part*
        // prints their contents.
        CliRun r = query(IMPORT + "for $line in text:collection(\"" + path("in/*.txt") + "\") return text:put($line)",
            "-clean", "-ls", "-print", "part*");
        assertEquals(r.err, 0, r.code);
        assertEquals(Arrays.asList("x", "y", "z"), outputLines("part"));
        assertFalse(new File(path("out/stale.txt")).exists());
        assertTrue(r.out, r.out.contains("/out/part"));
        assertTrue(r.out, r.out.contains("x\n") && r.out.contains("z\n"));
    }

    @Test
    public void splitsOnADelimiterByArgumentAndByAnnotation() throws Exception
    {
        write("in/a.txt", "a;b;c");
        // The second argument ";" splits the single line "a;b;c" into three strings.
        CliRun r = query(IMPORT + "for $s in text:collection(\"" + path("in/a.txt") + "\", \";\") return text:put($s)");
        assertEquals(r.err, 0, r.code);
        assertEquals(Arrays.asList("a", "b", "c"), outputLines("part"));

        // The same split done by annotations. This query declares its own functions and imports
        // nothing.
        r = query("declare %text:collection(\"text\") %text:split(\";\") function local:in($u as xs:string*) as xs:string* external;\n"
            + "declare %text:put(\"text\") function local:out($s as xs:string) external;\n"
            + "for $s in local:in(\"" + path("in/a.txt") + "\") return local:out($s)", "-clean");
        assertEquals(r.err, 0, r.code);
        assertEquals(Arrays.asList("a", "b", "c"), outputLines("part"));
    }

    @Test
    public void readsAndWritesXml() throws Exception
    {
        write("in/a.xml", "<a>1</a>\n<b x=\"2\"/>\n");
        CliRun r = query(IMPORT + "for $d in text:collection-xml(\"" + path("in/a.xml") + "\") return text:put-xml($d)");
        assertEquals(r.err, 0, r.code);
        assertEquals(Arrays.asList("<a>1</a>", "<b x=\"2\"/>"), outputLines("part"));
    }

    @Test
    public void customPutWithSerializationParameter() throws Exception
    {
        write("in/a.xml", "<a><b>1</b></a>\n");
        CliRun r = query(IMPORT + "declare %text:put(\"xml\") %output:indent(\"yes\") function local:f($x as node()) external;\n"
            + "for $d in text:collection-xml(\"" + path("in/a.xml") + "\") return local:f($d)");
        assertEquals(r.err, 0, r.code);
        // With indent, the one element spans three lines. The expected list is in sorted order,
        // not document order: " " sorts before "<", and "/" before "a".
        assertEquals(Arrays.asList("  <b>1</b>", "</a>", "<a>"), outputLines("part"));
    }

    @Test
    public void badSignatureGivesTheAdapterError() throws Exception
    {
        // A text put declared with two parameters, which the query also uses as its for source,
        // fails with OXH0019.
        CliRun r = query("declare %text:put(\"text\") function local:f($x as xs:string, $y as xs:string) external;\n"
            + "for $s in local:f(\"a\", \"b\") return local:f($s, $s)");
        assertEquals(2, r.code);
        assertTrue(r.err, r.err.contains("OXH0019"));
    }

    @Test
    public void skipsBadRecordsOnlyWhenAsked() throws Exception
    {
        // The middle line "<b" is not well-formed, while the other two are.
        write("in/a.xml", "<a/>\n<b\n<c/>\n");
        String q = IMPORT + "for $d in text:collection-xml(\"" + path("in/a.xml") + "\") return text:put-xml($d)";
        // Without -skiperrors, the bad line fails the job: exit code 2, OXH0003 for the job and
        // FODC0006 for the parse.
        CliRun r = query(q);
        assertEquals(2, r.code);
        assertTrue(r.err, r.err.contains("OXH0003") && r.err.contains("FODC0006"));
        // With -skiperrors, both good documents are written and the exit code is 3.
        r = query(q, "-clean", "-skiperrors");
        assertEquals(r.err, 3, r.code);
        assertEquals(Arrays.asList("<a/>", "<c/>"), outputLines("part"));
    }

    @Test
    public void writesPlanStatistics() throws Exception
    {
        lines();
        // -Xplanstat writes plan statistics to the given properties file, which must record one
        // map-reduce job for this query.
        CliRun r = query(IMPORT + "for $line in text:collection(\"" + path("in/*.txt") + "\") return text:put($line)",
            "-Xplanstat", path("stat.properties"));
        assertEquals(r.err, 0, r.code);
        String stat = new String(Files.readAllBytes(new File(path("stat.properties")).toPath()), "UTF-8");
        assertTrue(stat, stat.contains("map-reduce=1"));
    }

    @Test
    public void printsOnTheMasterWithFoundFiles() throws Exception
    {
        lines();
        // oxh:find expands the glob into file names for text:collection, and oxh:println writes
        // each line to standard output.
        CliRun r = query(IMPORT + "for $line in text:collection(oxh:find(\"" + path("in/*.txt") + "\")) return oxh:println($line)");
        assertEquals(r.err, 0, r.code);
        assertTrue(r.out, r.out.contains("x\n") && r.out.contains("y\n") && r.out.contains("z\n"));

        write("in/c.xml", "<c/>\n");
        // oxh:property reads in.files from the settings passed with the run.
        r = query(IMPORT + "for $d in text:collection-xml(oxh:property(\"in.files\")) return oxh:println-xml($d)",
            new String[]{"in.files=" + path("in/c.xml")}, "-clean");
        assertEquals(r.err, 0, r.code);
        assertTrue(r.out, r.out.contains("<c/>\n"));
    }

    @Test
    public void incrementsACounter() throws Exception
    {
        lines();
        // One increment of counter group "lines" per line value. The counters show up in the error
        // output as x=1, y=1, z=1.
        CliRun r = query(IMPORT + "for $line in text:collection(\"" + path("in/*.txt") + "\") return oxh:increment-counter(\"lines\", $line)");
        assertEquals(r.err, 0, r.code);
        assertTrue(r.err, r.err.matches("(?s).*lines\\s+x=1\\s+y=1\\s+z=1.*"));
    }

    @Test
    public void constructOutsideTheSubsetIsAStaticError() throws Exception
    {
        // A where clause is rejected before running, with exit code 2 and a message naming
        // "where".
        CliRun r = query(IMPORT + "for $line in text:collection(\"a\") where $line return text:put($line)");
        assertEquals(2, r.code);
        assertTrue(r.err, r.err.contains("where"));
    }
}
