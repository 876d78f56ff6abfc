/*
 * Drives the kv, kv-lob and kv-table modules against a store under oracle.kv.root. Before each
 * test, setRoot points that property at the run's "kv" directory, and restoreRoot resets it
 * afterwards. Some tests write an Avro schema or a table definition under kv/s before the queries
 * that name them. Each store query goes through kvQuery, which adds IMPORT and -clean. run and
 * print also pass STORE and require exit code 0, then return the "part" lines or the printed
 * output. Puts come first, and collections and gets then read back what was stored.
 */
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
        + "import module \"oxh:kv-lob\";\nimport module \"oxh:kv-table\";\nimport module \"oxh:xmlf\";\n";
    /**
     * Both settings are needed: storeSettingsAreChecked shows that either one alone fails with
     * KVST0004.
     */
    private static final String[] STORE = {"oracle.kv.kvstore=s", "oracle.kv.hosts=localhost:5000"};

    /**
     * The previous value of oracle.kv.root, or null when none was set, so that restoreRoot can
     * clear the property instead of leaving the test's path behind.
     */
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
        // -clean is passed every time because each test runs several queries whose "part" output
        // is read from the same place.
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
        // write returns the written file's path, which goes straight into text:collection. Each
        // line of lines becomes one $x.
        return "for $x in text:collection(\"" + write("in/" + name, lines) + "\") return ";
    }

    @Test
    public void kvPutsCollectionsAndGets() throws Exception
    {
        // Each of the four lines is stored as both key and value. Collection "/a" returns /a/b,
        // /a/c and /a/c/d but not /x, so it reads every key below /a at any depth.
        run(forEach("k.txt", "/a/b\n/a/c\n/a/c/d\n/x\n") + "kv:put-text($x, $x)");
        assertEquals(Arrays.asList("/a/b", "/a/c", "/a/c/d"), run("for $v in kv:collection-text(\"/a\") return text:put($v)"));
        // Depth-children-only together with key range "c" leaves only /a/c: /a/b is outside the
        // range and /a/c/d is a grandchild.
        assertEquals(Arrays.asList("/a/c"), run(
            "declare %kv:collection(\"text\") %kv:key(\"true\") function local:c($p as xs:string?, $d as xs:int?, $r as xs:string?) as text()* external;\n"
            + "for $t in local:c(\"/a\", kv:depth-children-only(), kv:key-range(\"c\")) return text:put($t)"));
        // The missing key /none gives an empty sequence, which oxh:println prints as an empty
        // line, hence "/x\n\n".
        assertEquals("/x\n\n", print(forEach("g.txt", "/x\n/none\n") + "oxh:println(kv:get-text($x))"));

        String doc = "<k a=\"1\"><c>v</c></k>";
        // The document is stored as XML under /d/1, read back with kv:get-xml and stored again as
        // binary XML under the same key. The binxml collection must then return the original
        // markup.
        run("for $d in text:collection-xml(\"" + write("in/d.xml", doc) + "\") return kv:put-xml(\"/d/1\", $d)");
        run(forEach("d.txt", "/d/1\n") + "kv:put-binxml($x, kv:get-xml($x))");
        assertEquals(Arrays.asList(doc), run("for $d in kv:collection-binxml(\"/d\") return text:put-xml($d)"));

        // Schema t.R, with one string field s, is placed under the store directory for the avroxml
        // put that names t.R.
        write("kv/s/avro/r.avsc", "{\"type\":\"record\",\"name\":\"R\",\"namespace\":\"t\",\"fields\":[{\"name\":\"s\",\"type\":\"string\"}]}");
        String item = "<oxh:item xmlns:oxh=\"http://xmlns.oracle.com/hadoop/xquery\"><s>hi</s></oxh:item>";
        run("declare %kv:put(\"avroxml\") %avro:schema-kv(\"t.R\") function local:p($k as xs:string, $v as node()) external;\n"
            + "for $e in xmlf:collection(\"" + write("in/r.xml", "<rs><r><s>hi</s></r></rs>") + "\", \"r\") return local:p(\"/r/1\", $e)");
        // The record read back through avroxml comes out as an oxh:item holding one element per
        // field.
        assertEquals(Arrays.asList(item), run("for $r in kv:collection-avroxml(\"/r\") return text:put-xml($r)"));
    }

    @Test
    public void kvLobPutAndGet() throws Exception
    {
        // keys holds the query prefix over the two keys, reused by the put and the get.
        String keys = forEach("k.txt", "/l/1\n/l/2\n");
        run(keys + "kv-lob:put-text($x, $x)");
        assertEquals(Arrays.asList("/l/1", "/l/2"), run(keys + "text:put(kv-lob:get-text($x))"));
    }

    @Test
    public void kvTablePutCollectionAndGet() throws Exception
    {
        // Table t has the primary key (g, id). The second row shows that rows may list their
        // fields in any order.
        write("kv/s/tables/t.json", "{\"fields\":{\"g\":\"INTEGER\",\"id\":\"INTEGER\",\"name\":\"STRING\"},\"primaryKey\":[\"g\",\"id\"]}");
        run(forEach("rows.json", "{\"g\":1,\"id\":1,\"name\":\"a\"}\n{\"id\":2,\"g\":1,\"name\":\"b\"}\n"
            + "{\"g\":1,\"id\":3,\"name\":\"c\"}\n{\"g\":2,\"id\":2,\"name\":\"d\"}\n") + "kv-table:put-jsontext(\"t\", $x)");
        // The first argument fixes g to 1, and the second is a range on id starting at 2. So of
        // the three rows with g 1, only ids 2 and 3 return, and the row with g 2 is left out.
        assertEquals(Arrays.asList("{\"g\":1,\"id\":2,\"name\":\"b\"}", "{\"g\":1,\"id\":3,\"name\":\"c\"}"),
            run("for $r in kv-table:collection-jsontext(\"t\", '{\"g\":1}', '{\"name\":\"id\",\"start\":2}') return text:put($r)"));
        // The key {g:9,id:9} matches no row, so its get prints an empty line after the row found
        // for {g:2,id:2}.
        assertEquals("{\"g\":2,\"id\":2,\"name\":\"d\"}\n\n",
            print(forEach("pk.json", "{\"g\":2,\"id\":2}\n{\"g\":9,\"id\":9}\n") + "oxh:println(kv-table:get-jsontext(\"t\", $x))"));
    }

    @Test
    public void storeSettingsAreChecked() throws Exception
    {
        String q = "for $r in kv-table:collection-jsontext(\"t\") return text:put($r)";
        // The first two sets each lack one required setting and must fail with KVST0004. The third
        // has both but an unknown consistency value and must fail with KVST0021. settings.length
        // tells the cases apart: 1 against 3.
        for (String[] settings : new String[][] {{"oracle.kv.kvstore=s"}, {"oracle.kv.hosts=h:1"},
            {STORE[0], STORE[1], "oracle.kv.consistency=SOMETIMES"}})
        {
            CliRun r = kvQuery(q, settings);
            assertEquals(r.err, 2, r.code);
            assertTrue(r.err, r.err.contains(settings.length == 1 ? "KVST0004" : "KVST0021"));
        }
    }
}
