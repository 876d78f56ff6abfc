package oracle.hadoop.xquery.adapter.kv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import oracle.hadoop.xquery.QueryRun;
import oracle.hadoop.xquery.cli.CliRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Key/value store queries run end to end from the program's start against a store that the run
 * itself fills (under a temporary oracle.kv.root): the kv, kv-lob and kv-table puts, collections and
 * gets, and the store settings.
 */
public class KvQueryTest extends QueryRun
{
    private static final String IMPORT = "import module \"oxh:text\";\nimport module \"oxh:kv\";\n"
        + "import module \"oxh:kv-lob\";\nimport module \"oxh:kv-table\";\n";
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

    private CliRun kvQuery(String query, String[] settings) throws Exception
    {
        return query(IMPORT + query, settings, "-clean");
    }

    /** Runs the query against the store and returns the lines it wrote ("part" files). */
    private List<String> run(String query) throws Exception
    {
        CliRun r = kvQuery(query, STORE);
        assertEquals(r.err, 0, r.code);
        return outputLines("part");
    }

    /** Runs the query against the store and returns what it printed. */
    private String print(String query) throws Exception
    {
        CliRun r = kvQuery(query, STORE);
        assertEquals(r.err, 0, r.code);
        return r.out;
    }

    /** "for $x in text:collection(<a file of the lines>) return " */
    private String forEach(String name, String lines) throws Exception
    {
        return "for $x in text:collection(\"" + write("in/" + name, lines) + "\") return ";
    }

    @Test
    public void kvPutsCollectionsAndGets() throws Exception
    {
        run(forEach("k.txt", "/a/b\n/a/c\n/a/c/d\n/x\n") + "kv:put-text($x, $x)");
        assertEquals(Arrays.asList("/a/b", "/a/c", "/a/c/d"), run("for $v in kv:collection-text(\"/a\") return text:put($v)"));
        assertEquals(Arrays.asList("/a/c"), run(
            "declare %kv:collection(\"text\") %kv:key(\"true\") function local:c($p as xs:string?, $d as xs:int?, $r as xs:string?) as text()* external;\n"
            + "for $t in local:c(\"/a\", kv:depth-children-only(), kv:key-range(\"c\")) return text:put($t)"));
        assertEquals("/x\n\n", print(forEach("g.txt", "/x\n/none\n") + "oxh:println(kv:get-text($x))"));

        String doc = "<k a=\"1\"><c>v</c></k>";
        run("for $d in text:collection-xml(\"" + write("in/d.xml", doc) + "\") return kv:put-xml(\"/d/1\", $d)");
        run(forEach("d.txt", "/d/1\n") + "kv:put-binxml($x, kv:get-xml($x))");
        assertEquals(Arrays.asList(doc), run("for $d in kv:collection-binxml(\"/d\") return text:put-xml($d)"));

        write("kv/s/avro/r.avsc", "{\"type\":\"record\",\"name\":\"R\",\"namespace\":\"t\",\"fields\":[{\"name\":\"s\",\"type\":\"string\"}]}");
        String item = "<oxh:item xmlns:oxh=\"http://xmlns.oracle.com/hadoop/xquery\"><s>hi</s></oxh:item>";
        run("declare %kv:put(\"avroxml\") %avro:schema-kv(\"t.R\") function local:p($k as xs:string, $v as node()) external;\n"
            + "for $d in text:collection-xml(\"" + write("in/r.xml", item) + "\") return local:p(\"/r/1\", $d)");
        assertEquals(Arrays.asList(item), run("for $r in kv:collection-avroxml(\"/r\") return text:put-xml($r)"));
    }
}
