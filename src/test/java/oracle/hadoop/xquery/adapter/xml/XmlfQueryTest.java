/*
 * Runs XQuery queries over XML files written into a scratch area and compares the printed results
 * line by line. Files are read whole, including gzip-compressed ones, or cut into matching
 * elements. The split is declared either with annotations on an external function or with a second
 * argument to xmlf:collection. The split-size tests count output parts. The last test expects each
 * bad annotation set to fail with exit code 2 and its own error code on stderr.
 */
package oracle.hadoop.xquery.adapter.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import oracle.hadoop.xquery.QueryRun;
import oracle.hadoop.xquery.cli.CliRun;

import org.junit.Test;

/**
 * XML file queries run end to end from the program's start: whole files, files split into
 * elements, multipart files, and split annotation errors.
 */
public class XmlfQueryTest extends QueryRun
{
    /**
     * Every query starts with this prefix because text:put-xml, which prints the results, comes
     * from the text module.
     */
    private static final String IMPORT = "import module \"oxh:xmlf\";\nimport module \"oxh:text\";\n";

    @Test
    public void readsWholeFilesAsDocuments() throws Exception
    {
        // The expected output drops the XML declaration and the indenting whitespace of this file.
        write("in/a.xml", "<?xml version=\"1.0\"?>\n<a>\n  <b>1</b>\n</a>\n");
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(path("in/b.xml.gz"))))
        {
            out.write("<c x=\"2\"/>".getBytes(StandardCharsets.UTF_8));
        }
        CliRun r = query(IMPORT + "for $d in xmlf:collection(\"" + path("in/*") + "\") return text:put-xml($d)");
        // Passing stderr as the message shows the program's errors when the exit code is not 0.
        assertEquals(r.err, 0, r.code);
        assertEquals(Arrays.asList("<a><b>1</b></a>", "<c x=\"2\"/>"), outputLines("part"));
    }

    @Test
    public void splitsOnElementNamesByAnnotationAndByArgument() throws Exception
    {
        // The document binds p to urn:p and defines entity e, so both the split namespace and the
        // split entity are needed to match the two p:x elements. The y element and the unprefixed
        // x must not match.
        write("in/a.xml", "<!DOCTYPE r [<!ENTITY e \"E\">]><r xmlns:p=\"urn:p\"><p:x>1</p:x><y/><p:x>&e;</p:x><x>no</x></r>");
        CliRun r = query(IMPORT + "declare %xmlf:collection %xmlf:split(\"p:x\") %xmlf:split-namespace(\"p\", \"urn:p\")\n"
            + "  %xmlf:split-entity(\"e\", \"E\") function local:in($u as xs:string*) as element()* external;\n"
            + "for $x in local:in(\"" + path("in/a.xml") + "\") return text:put-xml($x)");
        assertEquals(r.err, 0, r.code);
        // Each split element is printed with the xmlns:p declaration it inherited, and &e; is
        // replaced by E.
        assertEquals(Arrays.asList("<p:x xmlns:p=\"urn:p\">1</p:x>", "<p:x xmlns:p=\"urn:p\">E</p:x>"), outputLines("part"));

        // The second argument "x" splits on the unprefixed x, so only the element the first query
        // skipped comes out. Like the later second runs in this class, it passes -clean.
        r = query(IMPORT + "for $x in xmlf:collection(\"" + path("in/a.xml") + "\", \"x\") return text:put-xml($x)", "-clean");
        assertEquals(r.err, 0, r.code);
        assertEquals(Arrays.asList("<x>no</x>"), outputLines("part"));
    }

    @Test
    public void honoursSplitMinAndSplitMax() throws Exception
    {
        StringBuilder doc = new StringBuilder("<r>");
        // With i % 10 every value is one digit, so each element line is 9 characters and the
        // document is 3 + 270 + 4 = 277. A maximum of 100 is expected to give several parts, and a
        // minimum of "1k", above that size, exactly one.
        for (int i = 0; i < 30; i++)
        {
            doc.append("<x>").append(i % 10).append("</x>\n");
        }
        write("in/a.xml", doc.append("</r>").toString());
        String decl = "declare %xmlf:collection %xmlf:split(\"x\") %xmlf:split-max(100) ";
        String body = " function local:in($u as xs:string*) as element()* external;\n"
            + "for $x in local:in(\"" + path("in/a.xml") + "\") return text:put-xml($x)";
        CliRun r = query(IMPORT + decl + body);
        assertEquals(r.err, 0, r.code);
        // All 30 elements must come out whatever the number of parts, so none is lost or repeated
        // where the file is cut.
        assertEquals(30, outputLines("part").size());
        assertTrue(parts() > 1);

        r = query(IMPORT + decl + "%xmlf:split-min(\"1k\")" + body, "-clean");
        assertEquals(r.err, 0, r.code);
        assertEquals(30, outputLines("part").size());
        assertEquals(1, parts());
    }

    private int parts()
    {
        // Counts the entries in the out directory whose names start with "part".
        return new File(path("out")).list((d, n) -> n.startsWith("part")).length;
    }

    @Test
    public void mergesTheDocumentsOfAMultipartFile() throws Exception
    {
        // The file holds two documents, each with its own XML declaration. collection-multipart is
        // expected to return them as one item printed on one line.
        write("in/a.xml", "<?xml version=\"1.0\"?><a>1</a>\n<?xml version=\"1.0\"?><b>2</b>");
        CliRun r = query(IMPORT + "for $d in xmlf:collection-multipart(\"" + path("in/a.xml") + "\") return text:put-xml($d)");
        assertEquals(r.err, 0, r.code);
        assertEquals(Arrays.asList("<a>1</a><b>2</b>"), outputLines("part"));
    }

    @Test
    public void badSplitAnnotationsGiveTheirErrors() throws Exception
    {
        String one = "($u as xs:string*)";
        String two = "($u as xs:string*, $n as xs:string)";
        // Each case gives the annotations, the parameter list, and the error code expected in
        // stderr. The last case has no split annotation but a second integer parameter.
        String[][] cases = {
            {"%xmlf:split", one, "XMLF0001"},
            {"%xmlf:split-namespace(\"p\", \"urn:p\")", one, "XMLF0002"},
            {"%xmlf:split(\"x\") %xmlf:split-entity(\"e\")", one, "XMLF0003"},
            {"%xmlf:split(\"x\") %xmlf:split-namespace(\"1p\", \"urn:p\")", one, "XMLF0004"},
            {"%xmlf:split(\"x\") %xmlf:split-namespace(\"p\", \"\")", one, "XMLF0005"},
            {"%xmlf:split(\"x\") %output:encoding(\"UTF-16\")", one, "XMLF0008"},
            {"%xmlf:split(\"x\")", two, "OXH0028"},
            {"", "($u as xs:string*, $n as xs:integer)", "XMLF0011"},
        };
        for (String[] c : cases)
        {
            CliRun r = query(IMPORT + "declare %xmlf:collection " + c[0] + " function local:in" + c[1] + " as element()* external;\n"
                + "for $x in local:in(\"a.xml\") return text:put-xml($x)");
            // Code 2 is what these errors exit with; argument errors exit with 1.
            assertEquals(2, r.code);
            assertTrue(r.err, r.err.contains(c[2]));
        }
    }
}
