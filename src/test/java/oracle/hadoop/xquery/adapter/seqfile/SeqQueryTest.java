/*
 * Checks the seq module. Puts write sequence files, which records opens with Hadoop's
 * SequenceFile.Reader to show their compression, keys and values. seq collections then read the
 * same files in later queries. run adds IMPORT and requires exit code 0. seqFile writes input
 * files directly, with Text keys, for the class check and tika tests. Puts use -output to give
 * each file its own directory, and later reads into the default output pass -clean.
 */
package oracle.hadoop.xquery.adapter.seqfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import oracle.hadoop.xquery.QueryRun;
import oracle.hadoop.xquery.cli.CliRun;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.util.ReflectionUtils;
import org.junit.Test;

/**
 * Sequence file queries run end to end from the program's start: puts (text, xml, binxml; keys;
 * compression) read back by the seq collections, the value class check and the tika method.
 */
public class SeqQueryTest extends QueryRun
{
    private static final String IMPORT = "import module \"oxh:text\";\nimport module \"oxh:seq\";\n";

    private void run(String query, String... options) throws Exception
    {
        CliRun r = query(IMPORT + query, options);
        assertEquals(r.err, 0, r.code);
    }

    /** Writes a sequence file of (Text key, value) records. */
    private String seqFile(String name, Class<? extends Writable> valueClass, Writable... values) throws Exception
    {
        // path gives a file inside the run's directory, and the writer uses a fresh Configuration,
        // so the file goes to the local file system.
        Path p = new Path(path(name));
        SequenceFile.Writer w = SequenceFile.createWriter(new Configuration(), SequenceFile.Writer.file(p),
            SequenceFile.Writer.keyClass(Text.class), SequenceFile.Writer.valueClass(valueClass));
        for (int i = 0; i < values.length; i++)
        {
            // Keys are k0, k1, ... in the order of values.
            w.append(new Text("k" + i), values[i]);
        }
        w.close();
        return p.toString();
    }

    /** The "key=value" records of a sequence file, and its compression as the first entry. */
    private String records(String file) throws Exception
    {
        SequenceFile.Reader r = new SequenceFile.Reader(new Configuration(), SequenceFile.Reader.file(new Path(file)));
        // Block is tested first because a block-compressed file also reports isCompressed as true.
        // So s3 gives "block", s2 "record" and s1 "none".
        StringBuilder b = new StringBuilder(r.isBlockCompressed() ? "block" : r.isCompressed() ? "record" : "none");
        // The key class comes from the file header. A put with no key gives keys that print as
        // "(null)", as s1 shows.
        Writable k = (Writable) ReflectionUtils.newInstance(r.getKeyClass(), null);
        // Values are read into a Text, so only files of Text values can be read here.
        Text v = new Text();
        while (r.next(k, v))
        {
            b.append(' ').append(k).append('=').append(v);
        }
        r.close();
        return b.toString();
    }

    @Test
    public void putsTextWithAndWithoutKeysAndCompressionThenReadsItBack() throws Exception
    {
        String in = "for $l in text:collection(\"" + write("in/a.txt", "x\ny\n") + "\") return ";
        // s1 stores values only, uncompressed. s2 stores each line as key and value,
        // record-compressed. s3 stores the constant key "key", block-compressed.
        run(in + "seq:put($l)", "-output", path("s1"));
        run("declare %seq:put(\"text\") %seq:compress(\"default\", \"record\") function local:r($k as xs:string, $v as xs:string) external;\n"
            + in + "local:r($l, $l)", "-output", path("s2"));
        run("declare %seq:put(\"text\") %seq:compress(\"default\", \"block\") function local:b($k as xs:string, $v as xs:string) external;\n"
            + in + "local:b(\"key\", $l)", "-output", path("s3"));
        assertEquals("none (null)=x (null)=y", records(path("s1/part-m-00000")));
        assertEquals("record x=x y=y", records(path("s2/part-m-00000")));
        assertEquals("block key=x key=y", records(path("s3/part-m-00000")));

        run("for $s in seq:collection(\"" + path("s*/part*") + "\") return text:put($s)");
        assertEquals(Arrays.asList("x", "x", "x", "y", "y", "y"), outputLines("part"));
        // Reads s3 alone, whose two records carry the values x and y. -clean clears the previous
        // read's output.
        run("declare %seq:collection(\"text\") %seq:key function local:k($u as xs:string*) as text()* external;\n"
            + "for $t in local:k(\"" + path("s3/part*") + "\") return text:put-xml($t)", "-clean");
        assertEquals(Arrays.asList("x", "y"), outputLines("part"));
        // With no method the collection reads text as an explicit text method does: values only, as strings.
        run("declare %seq:collection function local:v($u as xs:string*) as xs:string* external;\n"
            + "for $s in local:v(\"" + path("s3/part*") + "\") return text:put($s)", "-clean");
        assertEquals(Arrays.asList("x", "y"), outputLines("part"));
    }

    @Test
    public void putsXmlAndBinaryXmlThatReadBackEqual() throws Exception
    {
        // Two XML documents, one per line. Each becomes one $d, written once by the xml put and
        // once by the binxml put with key "k".
        String in = "for $d in text:collection-xml(\"" + write("in/a.xml", "<a>1</a>\n<b x=\"2\"><c/></b>\n") + "\") return ";
        run(in + "seq:put-xml($d)", "-output", path("sx"));
        run(in + "seq:put-binxml(\"k\", $d)", "-output", path("sb"));
        run("for $d in seq:collection-xml(\"" + path("sx/part*") + "\") return text:put-xml($d)");
        assertEquals(Arrays.asList("<a>1</a>", "<b x=\"2\"><c/></b>"), outputLines("part"));
        run("for $d in seq:collection-binxml(\"" + path("sb/part*") + "\") return text:put-xml($d)", "-clean");
        assertEquals(Arrays.asList("<a>1</a>", "<b x=\"2\"><c/></b>"), outputLines("part"));
    }

    @Test
    public void valuesOtherThanTextOrBytesFail() throws Exception
    {
        // The file holds one IntWritable value, which the seq collection must reject.
        String f = seqFile("in/i.seq", IntWritable.class, new IntWritable(1));
        // The task's error is logged by the job runner; the program reports the failed job (OXH0003).
        CliRun r = query(IMPORT + "for $s in seq:collection(\"" + f + "\") return text:put($s)");
        assertEquals(2, r.code);
        // The error names the value class it found.
        assertTrue(r.err, r.err.contains("SEQ0002: Unsupported sequence file value class org.apache.hadoop.io.IntWritable"));
    }

    @Test
    public void parsesDocumentValuesWithTika() throws Exception
    {
        // One Text value holding an HTML page, which the tika collection parses as text/html.
        String f = seqFile("in/d.seq", Text.class, new Text("<html><head><title>T</title></head><body><p>hello</p></body></html>"));
        run("for $d in seq:collection-tika(\"" + f + "\", \"text/html\") return text:put-xml($d)");
        // The parsed document may span several output lines, so they are joined before the
        // substring checks.
        String out = String.join("\n", outputLines("part"));
        assertTrue(out, out.contains("<title>T</title></head><body><p>hello</p></body>")
            && out.contains("<tika:property name=\"Content-Type\">text/html; charset=UTF-8<"));
    }
}
