/*
 * Checks that JSON input becomes oxh:item and oxh:entry XML. json:collection-jsonxml turns a whole
 * file into one item, and json:parse-as-xml turns each text line into one item. Each test writes
 * its input under the run's directory and builds a query from IMPORT. It runs the query through
 * query and compares the "part" output lines with the expected XML.
 */
package oracle.hadoop.xquery.adapter.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import oracle.hadoop.xquery.QueryRun;
import oracle.hadoop.xquery.cli.CliRun;

import org.junit.Test;

/**
 * JSON queries run end to end from the program's start: the collection reads whole files, the
 * parse function a string.
 */
public class JsonQueryTest extends QueryRun
{
    private static final String IMPORT = "import module \"oxh:json\";\nimport module \"oxh:text\";\n";
    private static final String ITEM = "<oxh:item xmlns:oxh=\"http://xmlns.oracle.com/hadoop/xquery\">";

    @Test
    public void readsFilesAsItemsAndEntriesAndFailsOnBadJson() throws Exception
    {
        // The object holds one value of each JSON kind. Both null and the empty object come out as
        // empty elements (<oxh:entry key="z"/>, <oxh:item/>), and the numbers keep their text
        // (1.5, 2).
        write("in/a.json", "{\"s\":\"x\",\"n\":1.5,\"i\":2,\"b\":true,\"z\":null,\"a\":[false,\"y\",{}]}");
        String q = IMPORT + "for $i in json:collection-jsonxml(\"" + path("in/a.json") + "\") return text:put-xml($i)";
        CliRun r = query(q);
        assertEquals(r.err, 0, r.code);
        assertEquals(Arrays.asList(ITEM + "<oxh:entry key=\"s\">x</oxh:entry><oxh:entry key=\"n\">1.5</oxh:entry>"
            + "<oxh:entry key=\"i\">2</oxh:entry><oxh:entry key=\"b\">true</oxh:entry><oxh:entry key=\"z\"/>"
            + "<oxh:entry key=\"a\"><oxh:item>false</oxh:item><oxh:item>y</oxh:item><oxh:item/></oxh:entry></oxh:item>"),
            outputLines("part"));

        // the task's error reaches the user through the job log
        write("in/a.json", "{\"s\":");
        // The truncated object must fail the job with exit code 2 and JSON0001 in the error
        // output. -clean clears the first run's output before this run.
        r = query(q, "-clean");
        assertEquals(2, r.code);
        assertTrue(r.err, r.err.contains("JSON0001"));
    }

    @Test
    public void parsesAString() throws Exception
    {
        // text:collection gives one string per line, so this single line yields one item. Inside
        // it, the array [1,null] becomes two oxh:item elements, the second one empty.
        write("in/a.txt", "{\"a\":[1,null],\"s\":\"x\"}\n");
        CliRun r = query(IMPORT + "for $s in text:collection(\"" + path("in/a.txt") + "\") return text:put-xml(json:parse-as-xml($s))");
        assertEquals(r.err, 0, r.code);
        assertEquals(Arrays.asList(ITEM + "<oxh:entry key=\"a\"><oxh:item>1</oxh:item><oxh:item/></oxh:entry>"
            + "<oxh:entry key=\"s\">x</oxh:entry></oxh:item>"), outputLines("part"));
    }
}
