package oracle.hadoop.xquery;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.hadoop.xquery.cli.CliRun;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Base of the query tests: writes files into a temporary folder and runs queries from the
 * program's start in this JVM, on Hadoop's local job runner.
 */
public abstract class QueryRun
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a file under the temporary folder and returns its absolute path. */
    protected String write(String name, String content) throws IOException
    {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f.getAbsolutePath();
    }

    /** The path of a name under the temporary folder. */
    protected String path(String name)
    {
        return new File(tmp.getRoot(), name).getAbsolutePath();
    }

    /** Runs the query text with the settings ("name=value") and the options, output in "out". */
    protected CliRun query(String query, String[] settings, String... options) throws IOException
    {
        List<String> args = new ArrayList<String>(Arrays.asList(options));
        args.add(write("q.xq", query));
        if (!args.contains("-output"))
        {
            args.add(0, "-output");
            args.add(1, path("out"));
        }
        return CliRun.local(settings, args.toArray(new String[0]));
    }

    protected CliRun query(String query, String... options) throws IOException
    {
        return query(query, new String[0], options);
    }

    /** The lines of the output files whose names start with the prefix, sorted. */
    protected List<String> outputLines(String prefix) throws IOException
    {
        List<String> lines = new ArrayList<String>();
        File[] files = new File(path("out")).listFiles();
        for (File f : files == null ? new File[0] : files)
        {
            if (f.getName().startsWith(prefix))
            {
                lines.addAll(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
            }
        }
        java.util.Collections.sort(lines);
        return lines;
    }
}
