/*
 * Runs the program through CliRun. The version and export cases start the built jar in a new JVM
 * with the temporary folder as working directory. The failing export and the argument errors run
 * in this JVM, where stderr is captured. Exit code 0 means success, 2 a failed export, and 1 a
 * usage error.
 */
package oracle.hadoop.xquery.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The program's start: the banner, the export of the library jars and the argument errors.
 */
public class OXHCliTest
{
    /**
     * Each test gets a fresh directory, so exports and files from one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void versionPrintsTheBanner() throws Exception
    {
        CliRun r = CliRun.jar(tmp.getRoot(), "-version");
        assertEquals(r.err, 0, r.code);
        // (?s) lets .* span line breaks, so the banner may sit anywhere in the output.
        assertTrue(r.out, r.out.matches("(?s).*\\(build .*\\), MapReduce 2, .*"));
    }

    @Test
    public void exportCopiesTheJarAndItsClassPath() throws Exception
    {
        // lib/oozie does not exist yet, so the export must create it.
        File dir = new File(tmp.getRoot(), "lib/oozie");
        CliRun r = CliRun.jar(tmp.getRoot(), "-exportliboozie", dir.getPath());
        assertEquals(r.err, 0, r.code);
        assertTrue(new File(dir, "oxh.jar").isFile());
        assertTrue(new File(dir, "hadoop-common-2.10.2.jar").isFile());
        assertTrue(new File(dir, "avro-1.7.7.jar").isFile());
    }

    @Test
    public void exportIntoAFileFails() throws Exception
    {
        File file = tmp.newFile("lib.jar");
        CliRun r = CliRun.local(new String[0], "-exportliboozie", file.getPath());
        assertEquals(2, r.code);
        assertTrue(r.err, r.err.contains(file.getName()));
        // newFile made the file empty, so size 0 proves the failed export wrote nothing into it.
        assertEquals(0, Files.size(file.toPath()));
    }

    @Test
    public void argumentErrorsExitWithOne() throws Exception
    {
        File q = tmp.newFile("q.xq");
        // The three cases are an unknown option, no arguments at all, and two query files.
        for (String[] args : new String[][]{{"-nosuchoption", q.getPath()}, {}, {q.getPath(), q.getPath()}})
        {
            CliRun r = CliRun.local(new String[0], args);
            assertEquals(r.err, 1, r.code);
            assertTrue(r.err, r.err.contains("Usage"));
        }
    }
}
