package oracle.hadoop.xquery.adapter.kv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import oracle.hadoop.xquery.QueryRun;
import oracle.hadoop.xquery.cli.CliRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Key/value store queries run end to end from the program's start against a store that the run
 * itself fills: the kv, kv-lob and kv-table puts, collections and gets, and the store settings.
 */
public class KvQueryTest extends QueryRun
{
    private static final String IMPORT = "import module \"oxh:text\";\nimport module \"oxh:kv\";\n";
    private static final String[] STORE = {"oracle.kv.kvstore=s", "oracle.kv.hosts=localhost:5000"};

    private String oldRoot;

    @Before
    public void setRoot()
    {
        oldRoot = System.setProperty("oracle.kv.root", path("kv"));
    }

    @After
    public void restoreRoot()
    {
        if (oldRoot == null)
        {
            System.clearProperty("oracle.kv.root");
        }
        else
        {
            System.setProperty("oracle.kv.root", oldRoot);
        }
    }

    /** Runs the query against the store, with output in "out" cleaned first; the output lines. */
    private java.util.List<String> run(String query) throws Exception
    {
        CliRun r = query(query, STORE, "-clean");
        assertEquals(r.err, 0, r.code);
        return outputLines("part");
    }

    @Test
    public void putsTextAndXmlThenReadsThemBack() throws Exception
    {
        String keys = "for $k in text:collection(\"" + write("in/k.txt", "/a/b\n/a/c\n/a/c/d\n/x\n") + "\") return ";
        run(IMPORT + keys + "kv:put-text($k, $k)");
        assertEquals(Arrays.asList("/a/b", "/a/c", "/a/c/d"), run(IMPORT + "for $v in kv:collection-text(\"/a\") return text:put($v)"));
        assertEquals(Arrays.asList("/a/c"), run(IMPORT + "for $v in kv:collection-text(\"/a\", kv:depth-children-only(), kv:key-range(\"c\")) return text:put($v)"));
        assertEquals(Arrays.asList("/a/b", "/a/c"), run(IMPORT
            + "declare %kv:collection(\"text\") %kv:key(\"true\") function local:c($p as xs:string?, $d as xs:int?) as text()* external;\n"
            + "for $t in local:c(\"/a\", kv:depth-parent-and-children()) return text:put($t)"));
        CliRun r = query(IMPORT + "for $k in text:collection(\"" + write("in/g.txt", "/x\n/none\n") + "\") return oxh:println(kv:get-text($k))", STORE, "-clean");
        assertEquals(r.err, 0, r.code);
        assertEquals("/x\n\n", r.out);

        String docs = "for $d in text:collection-xml(\"" + write("in/d.xml", "<k>/d/1</k>\n<k a=\"1\">/d/2</k>\n") + "\") return ";
        run(IMPORT + docs + "kv:put-xml($d, $d)");
        assertEquals(Arrays.asList("<k a=\"1\">/d/2</k>", "<k>/d/1</k>"), run(IMPORT + "for $d in kv:collection-xml(\"/d\") return text:put-xml($d)"));
    }
}
