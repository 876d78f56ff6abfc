package oracle.hadoop.xquery.cli;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.mapred.JobConf;

/**
 * Runs the program from its start, either as the installed jar in a new JVM or in this JVM
 * through OXHCli.run as OXHCli.main does, and keeps the exit code and what it printed.
 */
public final class CliRun
{
    public static final File JAR = new File("target/oxh/lib/oxh.jar");

    public int code;
    public String out;
    public String err;

    /** Runs "java -jar oxh.jar args" in the given directory. */
    public static CliRun jar(File dir, String... args) throws IOException, InterruptedException
    {
        String[] cmd = new String[args.length + 3];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-jar";
        cmd[2] = JAR.getAbsolutePath();
        System.arraycopy(args, 0, cmd, 3, args.length);
        File outFile = File.createTempFile("out", ".txt");
        File errFile = File.createTempFile("err", ".txt");
        Process p = new ProcessBuilder(cmd).directory(dir).redirectOutput(outFile).redirectError(errFile).start();
        CliRun r = new CliRun();
        r.code = p.waitFor();
        r.out = new String(Files.readAllBytes(outFile.toPath()), StandardCharsets.UTF_8);
        r.err = new String(Files.readAllBytes(errFile.toPath()), StandardCharsets.UTF_8);
        return r;
    }

    /** Runs OXHCli.run in this JVM on a configuration with the given "name=value" settings. */
    public static CliRun local(String[] settings, String... args)
    {
        JobConf conf = new JobConf();
        conf.set("oracle.hadoop.xquery.scratch", new File("target/scratch").getAbsolutePath());
        for (String s : settings)
        {
            int eq = s.indexOf('=');
            conf.set(s.substring(0, eq), s.substring(eq + 1));
        }
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        CliRun r = new CliRun();
        try
        {
            System.setOut(new PrintStream(out, true));
            System.setErr(new PrintStream(err, true));
            r.code = OXHCli.run(conf, args);
        }
        finally
        {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        r.out = new String(out.toByteArray(), StandardCharsets.UTF_8);
        r.err = new String(err.toByteArray(), StandardCharsets.UTF_8);
        oldErr.print(r.err);
        return r;
    }
}
