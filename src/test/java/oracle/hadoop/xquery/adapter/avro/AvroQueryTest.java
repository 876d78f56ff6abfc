/*
 * Each test builds its input, either with Avro's generic writer API or as XML text through write,
 * and runs a query with QueryRun.query. The query output lands in "out", and the test checks the
 * exit code first, with stderr as the failure message. It then compares the sorted part lines, the
 * JSON that -print writes to stdout, or the codec recorded in an output file. Later runs within
 * one test pass -clean and reuse the same "out" folder.
 */
package oracle.hadoop.xquery.adapter.avro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

import oracle.hadoop.xquery.QueryRun;
import oracle.hadoop.xquery.cli.CliRun;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.junit.Test;

/**
 * Avro queries run end to end from the program's start: the collection with and without a reader
 * schema, user-declared puts and -print of their output as JSON.
 */
public class AvroQueryTest extends QueryRun
{
    /**
     * Prefixed to every query so that the avro, text and xmlf functions and annotations resolve.
     */
    private static final String IMPORT = "import module \"oxh:avro\";\nimport module \"oxh:text\";\nimport module \"oxh:xmlf\";\n";
    /**
     * Namespace declaration that the output puts on each top-level oxh:item, spliced into the
     * expected strings.
     */
    private static final String OXH = " xmlns:oxh=\"http://xmlns.oracle.com/hadoop/xquery\"";

    @Test
    public void readsRecordsWithAndWithoutReaderSchema() throws Exception
    {
        // One field for each Avro kind the XML mapping handles: string, array, map, a two-branch
        // union, a nullable union, enum, fixed and bytes.
        Schema s = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"R\",\"namespace\":\"t\",\"fields\":["
            + "{\"name\":\"s\",\"type\":\"string\"},{\"name\":\"a\",\"type\":{\"type\":\"array\",\"items\":\"int\"}},"
            + "{\"name\":\"m\",\"type\":{\"type\":\"map\",\"values\":\"long\"}},{\"name\":\"u\",\"type\":[\"int\",\"string\"]},"
            + "{\"name\":\"o\",\"type\":[\"null\",\"string\"]},{\"name\":\"e\",\"type\":{\"type\":\"enum\",\"name\":\"E\",\"symbols\":[\"X\",\"Y\"]}},"
            + "{\"name\":\"f\",\"type\":{\"type\":\"fixed\",\"name\":\"F\",\"size\":2}},{\"name\":\"b\",\"type\":\"bytes\"}]}");
        GenericRecord r = new GenericData.Record(s);
        r.put("s", "hi");
        r.put("a", Arrays.asList(1, 2));
        r.put("m", Collections.singletonMap("k", 5L));
        // u holds a string in an int|string union, so the output marks it with avro:type="string".
        // Field o is never set, so it stays null and appears as the empty <o/>.
        r.put("u", "two");
        r.put("e", new GenericData.EnumSymbol(s.getField("e").schema(), "Y"));
        // The fixed {1, 2} and the bytes {0xff} are expected back as upper-case hex: 0102 and FF.
        r.put("f", new GenericData.Fixed(s.getField("f").schema(), new byte[]{1, 2}));
        r.put("b", ByteBuffer.wrap(new byte[]{(byte) 0xff}));
        new File(path("in")).mkdirs();
        DataFileWriter<GenericRecord> w = new DataFileWriter<GenericRecord>(new GenericDatumWriter<GenericRecord>(s));
        w.create(s, new File(path("in/r.avro")));
        w.append(r);
        w.close();

        // The glob matches only r.avro at this point, so exactly one output line is expected.
        CliRun run = query(IMPORT + "for $r in avro:collection-avroxml(\"" + path("in/*.avro") + "\") return text:put-xml($r)");
        assertEquals(run.err, 0, run.code);
        assertEquals(Arrays.asList("<oxh:item" + OXH + "><s>hi</s><a><oxh:item>1</oxh:item><oxh:item>2</oxh:item></a>"
            + "<m><oxh:entry key=\"k\">5</oxh:entry></m><u xmlns:avro=\"oxh:avro\" avro:type=\"string\">two</u>"
            + "<o/><e>Y</e><f>0102</f><b>FF</b></oxh:item>"), outputLines("part"));

        // The reader schema keeps s, drops the other fields and adds n. Because r.avro has no n,
        // the default 7 is filled in.
        run = query(IMPORT + "declare %avro:collection(\"avroxml\") %avro:schema('{\"type\":\"record\",\"name\":\"R\",\"namespace\":\"t\","
            + "\"fields\":[{\"name\":\"s\",\"type\":\"string\"},{\"name\":\"n\",\"type\":\"int\",\"default\":7}]}') "
            + "function local:in($u as xs:string*) as element()* external;\n"
            + "for $r in local:in(\"" + path("in/r.avro") + "\") return text:put-xml($r)", "-clean");
        assertEquals(run.err, 0, run.code);
        assertEquals(Arrays.asList("<oxh:item" + OXH + "><s>hi</s><n>7</n></oxh:item>"), outputLines("part"));

        // Avro's generic data model reads bytes into the previous record's buffer: a shorter value
        // must not bring the longer one's tail with it.
        Schema b = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"B\",\"fields\":[{\"name\":\"b\",\"type\":\"bytes\"}]}");
        w = new DataFileWriter<GenericRecord>(new GenericDatumWriter<GenericRecord>(b));
        w.create(b, new File(path("in/b.avro")));
        // The second value is one byte long against the first's two, so a reused buffer would
        // print 0302 instead of 03.
        for (byte[] v : new byte[][]{{1, 2}, {3}})
        {
            GenericRecord x = new GenericData.Record(b);
            x.put("b", ByteBuffer.wrap(v));
            w.append(x);
        }
        w.close();
        // Selects GenericData as the data model, the case the comment above describes. Only b.avro
        // is read.
        run = query(IMPORT + "for $r in avro:collection-avroxml(\"" + path("in/b.avro") + "\") return text:put-xml($r)",
            new String[]{"avro.serialization.data.model=org.apache.avro.generic.GenericData"}, "-clean");
        assertEquals(run.err, 0, run.code);
        // Lines are sorted by outputLines, and "...0102..." sorts before "...03...".
        assertEquals(Arrays.asList("<oxh:item" + OXH + "><b>0102</b></oxh:item>", "<oxh:item" + OXH + "><b>03</b></oxh:item>"),
            outputLines("part"));
    }

    @Test
    public void writesAvroFromElementsAndPrintsItAsJson() throws Exception
    {
        // The first r has a two-item tags list and a nil v. The second has an empty tags list and
        // v 2.5, which covers both union branches and the empty array.
        write("in/r.xml", "<rs><r><id>1</id><tags><oxh:item" + OXH + ">a</oxh:item><oxh:item" + OXH + ">b</oxh:item></tags>"
            + "<v xsi:nil=\"true\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/></r><r><id>2</id><tags/><v>2.5</v></r></rs>");
        // The put takes an inline schema, deflate at level 3 and file name "recs". -print "recs*"
        // then writes those files to stdout as JSON.
        CliRun run = query(IMPORT + "declare %avro:put(\"avroxml\") %avro:schema('{\"type\":\"record\",\"name\":\"P\",\"fields\":["
            + "{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"tags\",\"type\":{\"type\":\"array\",\"items\":\"string\"}},"
            + "{\"name\":\"v\",\"type\":[\"null\",\"double\"]}]}') %avro:compress(\"deflate\", 3) %avro:file(\"recs\") "
            + "function local:out($x as item()) external;\n"
            + "for $r in xmlf:collection(\"" + path("in/r.xml") + "\", \"r\") return local:out($r)", "-print", "recs*");
        assertEquals(run.err, 0, run.code);
        // A nil element becomes JSON null, while a non-null union value is printed in Avro's JSON
        // union form with its branch name.
        assertTrue(run.out, run.out.contains("{\"id\":1,\"tags\":[\"a\",\"b\"],\"v\":null}"));
        assertTrue(run.out, run.out.contains("{\"id\":2,\"tags\":[],\"v\":{\"double\":2.5}}"));
        assertEquals("deflate", codec("recs"));

        // The schema is a map, read from a file. Each oxh:entry becomes a map entry keyed by its
        // key attribute, and with no %avro:file the files are named part.
        write("in/m.xml", "<ms><m><oxh:entry" + OXH + " key=\"k\">x</oxh:entry></m></ms>");
        write("map.avsc", "{\"type\":\"map\",\"values\":\"string\"}");
        run = query(IMPORT + "declare %avro:put(\"avroxml\") %avro:schema-file(\"" + path("map.avsc") + "\") %avro:compress(\"snappy\") "
            + "function local:out($x as item()) external;\n"
            + "for $m in xmlf:collection(\"" + path("in/m.xml") + "\", \"m\") return local:out($m)", "-clean", "-print", "part*");
        assertEquals(run.err, 0, run.code);
        assertTrue(run.out, run.out.contains("{\"k\":\"x\"}"));
        assertEquals("snappy", codec("part"));
    }

    @Test
    public void putWithoutSchemaOrMethodIsACompileError() throws Exception
    {
        // Shared by both queries. in/none is never written.
        String body = "function local:out($x as item()) external;\nfor $s in text:collection(\"" + path("in/none") + "\") return local:out($s)";
        CliRun run = query(IMPORT + "declare %avro:put(\"avroxml\") " + body);
        // Exit code 2 is expected for both queries. The first has a method but no schema and gives
        // AVRO0002; the second has a schema but no method and gives OXH0005.
        assertEquals(2, run.code);
        assertTrue(run.err, run.err.contains("AVRO0002"));
        run = query(IMPORT + "declare %avro:put %avro:schema('\"int\"') " + body);
        assertEquals(2, run.code);
        assertTrue(run.err, run.err.contains("OXH0005"));
    }

    /** The codec of the output Avro file whose name starts with the prefix. */
    private String codec(String prefix) throws Exception
    {
        for (File f : new File(path("out")).listFiles())
        {
            if (f.getName().startsWith(prefix))
            {
                DataFileReader<Object> r = new DataFileReader<Object>(f, new GenericDatumReader<Object>());
                try
                {
                    // Avro stores the compression codec name in the file metadata under
                    // avro.codec. Only the first file whose name matches is checked.
                    return r.getMetaString("avro.codec");
                }
                finally
                {
                    r.close();
                }
            }
        }
        // Reached when no file in "out" starts with the prefix, which makes the caller's
        // assertEquals fail.
        return null;
    }
}
