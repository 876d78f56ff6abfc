package oracle.hadoop.xquery.runtime;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import oracle.hadoop.xquery.QueryRun;
import oracle.hadoop.xquery.cli.CliRun;

import org.junit.Test;

/**
 * Group-by queries run end to end from the program's start: the mapper writes (key, value)
 * tuples, the shuffle groups the keys, the reducer binds key and values and runs the put.
 */
public class GroupByQueryTest extends QueryRun
{
    private static final String IMPORT = "import module \"oxh:text\";\n";

    @Test
    public void writesEachDistinctLineOnce() throws Exception
    {
        write("in/a.txt", "y\nx\ny\n");
        write("in/b.txt", "z\nx\n");
        CliRun r = query(IMPORT + "for $line in text:collection(\"" + path("in/*.txt") + "\") group by $k := $line return text:put($k)");
        assertEquals(r.err, 0, r.code);
        assertEquals(Arrays.asList("x", "y", "z"), outputLines("part"));
    }

    @Test
    public void groupsParsedLinesByThemselvesSkippingABadOne() throws Exception
    {
        write("in/a.xml", "<a>2</a>\n<b\n<c x=\"1\">1</c>\n");
        CliRun r = query(IMPORT + "for $d in text:collection-xml(\"" + path("in/a.xml") + "\") group by $k := $d return text:put-xml($d)",
            "-skiperrors");
        assertEquals(r.err, 3, r.code);
        assertEquals(Arrays.asList("<a>2</a>", "<c x=\"1\">1</c>"), outputLines("part"));
    }
}
