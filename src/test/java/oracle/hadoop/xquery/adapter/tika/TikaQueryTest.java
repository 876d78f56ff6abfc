/*
 * Checks tika:collection, which parses each file and adds tika:metadata, and tika:parse on strings
 * from text:collection. run builds "for $d in IN return text:put-xml(OUT)", requires exit code 0,
 * and returns the count of output lines followed by the lines. assertContains then checks the
 * count and the fragments in that one string.
 */
package oracle.hadoop.xquery.adapter.tika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import oracle.hadoop.xquery.QueryRun;
import oracle.hadoop.xquery.cli.CliRun;

import org.junit.Test;

/**
 * Tika queries run end to end from the program's start: the collection parses whole files, the
 * parse function a string.
 */
public class TikaQueryTest extends QueryRun
{
    private static final String IMPORT = "import module \"oxh:tika\";\nimport module \"oxh:text\";\n";

    /** Runs "for $d in IN return text:put-xml(OUT)": the count of output lines, then the lines. */
    private String run(String in, String out, String... options) throws Exception
    {
        CliRun r = query(IMPORT + "for $d in " + in + " return text:put-xml(" + out + ")", options);
        assertEquals(r.err, 0, r.code);
        List<String> lines = outputLines("part");
        // The count goes first as "N\n", so a test can check how many lines were written, such as
        // "2\n" for two files.
        return lines.size() + "\n" + String.join("\n", lines);
    }

    private static void assertContains(String s, String... parts)
    {
        for (String p : parts)
        {
            assertTrue(s, s.contains(p));
        }
    }

    @Test
    public void parsesFilesWithMetadataWithAndWithoutContentType() throws Exception
    {
        write("in/a.html", "<html><head><title>T</title></head><body><p>hello</p></body></html>");
        write("in/b.txt", "a <b>plain</b> text\n");
        // Both files are parsed. The HTML keeps its markup, while the plain text is escaped inside
        // a <p> and gets Content-Type text/plain with ISO-8859-1.
        String out = run("tika:collection(\"" + path("in/*") + "\")", "$d");
        assertContains(out, "2\n", "<title>T</title></head><body><p>hello</p></body></html><tika:metadata xmlns:tika=\"oxh:tika\">",
            "<tika:property name=\"resourceName\">a.html</tika:property>", "<p>a &lt;b&gt;plain&lt;/b&gt; text&#xA;</p>",
            "<tika:property name=\"Content-Type\">text/plain; charset=ISO-8859-1</tika:property>");

        // Given the media type text/html, b.txt is parsed as HTML, so its <b> tags drop out.
        // -clean clears the first run's output.
        out = run("tika:collection(\"" + path("in/b.txt") + "\", \"text/html\")", "$d", "-clean");
        assertContains(out, "1\n", "<body>a plain text&#xA;</body>", "<tika:property name=\"Content-Type\">text/html; charset=");
    }

    @Test
    public void parsesAStringWithAMediaType() throws Exception
    {
        write("in/a.txt", "<p>hi</p>\n");
        // Each line string is parsed as text/html, giving a body with the <p> element.
        String out = run("text:collection(\"" + path("in/a.txt") + "\")", "tika:parse($d, \"text/html\")");
        assertContains(out, "1\n", "<body><p>hi</p></body></html><tika:metadata xmlns:tika=\"oxh:tika\">",
            "<tika:property name=\"Content-Type\">text/html; charset=UTF-8</tika:property>");
    }
}
