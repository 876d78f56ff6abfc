/*
 * Checks solr:put through Solr's indexer tool under the local job runner. The test then opens the
 * Lucene index left under the output directory and searches it. solrQuery writes the same three
 * documents each time and runs the query with the given prolog, put function, settings and
 * options. SETTINGS give the Solr home under src/test/resources/solr and one shard. The second
 * test drops a setting or adds an unknown one to get the matching errors.
 */
package oracle.hadoop.xquery.adapter.solr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import oracle.hadoop.xquery.QueryRun;
import oracle.hadoop.xquery.cli.CliRun;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.junit.Test;

/**
 * Solr puts run end to end from the program's start: documents split from an XML file are indexed
 * by Solr's indexer tool into a Lucene index under the output directory.
 */
public class SolrQueryTest extends QueryRun
{
    /**
     * Made absolute because the path is handed to the job in a setting, away from the working
     * directory.
     */
    private static final String HOME = new File("src/test/resources/solr").getAbsolutePath();

    /**
     * shards=1 makes a single index, read later from part-00000.
     */
    private static final String[] SETTINGS = {"oracle.hadoop.xquery.solr.loader.solr-home-dir=" + HOME,
        "oracle.hadoop.xquery.solr.loader.shards=1"};

    private static final String IMPORT = "import module \"oxh:xmlf\";\nimport module \"oxh:solr\";\n";

    /**
     * Runs the query over three documents, the last without an id. Under the local job runner the
     * reducers get the Solr home as a file: URI, which Solr's resource loader does not open as a
     * directory; it then looks for the configuration through the context class loader.
     */
    private CliRun solrQuery(String prolog, String put, String[] settings, String... options) throws Exception
    {
        write("in/docs.xml", "<docs><doc><field name=\"id\">1</field><field name=\"title\">Hello Solr</field>"
            + "<field name=\"tag\">a</field><field name=\"tag\">b</field></doc>\n"
            + "<doc><field name=\"id\">2</field><field name=\"title\">Second</field></doc>\n"
            + "<doc><field name=\"title\">no id</field></doc></docs>");
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        // The new loader reaches the Solr home's conf directory and has the old loader as its
        // parent, so other classes still resolve.
        thread.setContextClassLoader(new URLClassLoader(new URL[] {new File(HOME, "conf").toURI().toURL()}, old));
        try
        {
            // Each doc element becomes one $d passed to the put function named in put.
            return query(IMPORT + prolog + "for $d in xmlf:collection(\"" + path("in/docs.xml") + "\", \"doc\") return "
                + put + "($d)", settings, options);
        }
        finally
        {
            // Restored in finally, so a failing query does not leave the extra loader on the
            // thread.
            thread.setContextClassLoader(old);
        }
    }

    @Test
    public void indexesDocumentsReadFromAnXmlFileSkippingOneWithoutId() throws Exception
    {
        // With -skiperrors, the document without an id is skipped and logged as SOLR0001, while
        // the job still exits with 0.
        CliRun r = solrQuery("", "solr:put", SETTINGS, "-skiperrors");
        assertEquals(r.err, 0, r.code);
        assertTrue(r.err, r.err.contains("Skipped error: SOLR0001"));
        // The one shard's index lies under solr-put/results/part-00000 in the output directory.
        File index = new File(path("out"), "solr-put/results/part-00000/data/index");
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(index)))
        {
            // Two of the three documents were indexed.
            assertEquals(2, reader.numDocs());
            IndexSearcher searcher = new IndexSearcher(reader);
            // The lower-case term "hello" matches the title "Hello Solr" of document 1.
            TopDocs hits = searcher.search(new TermQuery(new Term("title", "hello")), 10);
            assertEquals(1, hits.totalHits);
            Document doc = searcher.doc(hits.scoreDocs[0].doc);
            assertEquals("1", doc.get("id"));
            // The repeated tag field keeps both values in order.
            assertEquals(Arrays.asList("a", "b"), Arrays.asList(doc.getValues("tag")));
            assertEquals(1, searcher.search(new TermQuery(new Term("id", "2")), 10).totalHits);
        }
    }

    @Test
    public void failsWithoutSolrHomeAndOnUnknownLoaderProperties() throws Exception
    {
        // Without solr-home-dir, the run fails with OXH0027 and the tool's own message.
        CliRun r = solrQuery("", "solr:put", new String[] {"oracle.hadoop.xquery.solr.loader.shards=1"});
        assertEquals(2, r.code);
        assertTrue(r.err, r.err.contains("OXH0027") && r.err.contains("--solr-home-dir is required"));

        // An unknown %solr-property annotation gives OXH0006, naming it in {namespace}local form.
        r = solrQuery("declare %solr:put %solr-property:foo(\"x\") function local:put($d as node()) external;\n",
            "local:put", SETTINGS);
        assertTrue(r.err, r.err.contains("OXH0006") && r.err.contains("{oxh:solr-property}foo"));
        // An unknown loader property in the settings gives OXH0029.
        r = solrQuery("", "solr:put", new String[] {"oracle.hadoop.xquery.solr.loader.foo=1"});
        assertTrue(r.err, r.err.contains("OXH0029"));
    }
}
