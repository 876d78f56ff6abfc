package oracle.hadoop.xquery.cli;

import oracle.hadoop.xquery.util.OXHCliImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * The program's start: a Hadoop tool that runs one XQuery file as MapReduce jobs. Exits with 0
 * when the run finished, 1 for argument errors, 2 for failures and 3 when -skiperrors skipped
 * records.
 */
public abstract class OXHCli extends Configured implements Tool
{
    protected static final Log LOG = LogFactory.getLog(OXHCli.class);

    public static void main(String[] args)
    {
        System.exit(run(new JobConf(), args));
    }

    /**
     * Runs the command line through ToolRunner and returns the exit code; the message of a
     * failure is printed to standard error.
     */
    public static int run(Configuration conf, String[] args)
    {
        OXHCliImpl cli = new OXHCliImpl();
        cli.setLibConf(new OXHLibConfiguration(conf));
        try
        {
            return ToolRunner.run(conf, cli, args);
        }
        catch (OXHCliException ex)
        {
            System.err.println(ex.getMessage());
            Throwable cause = ex.getCause();
            if (cause != null && !ex.getMessage().contains(String.valueOf(cause.getMessage())))
            {
                System.err.println(cause.toString());
            }
            LOG.debug(ex.getMessage(), ex);
            return ex.getCode();
        }
        catch (Exception ex)
        {
            System.err.println(ex.toString());
            LOG.debug(ex.getMessage(), ex);
            return 2;
        }
    }
}
