/*
 * Runs a command-line tool that compiles one XQuery file and executes it as a MapReduce job, or
 * exports the tool's jars to a directory. run parses the arguments against the static OPTIONS
 * table and then calls createOXHConfiguration. It then either prints the banner, calls
 * exportClasspath, or hands the single query path to runImpl. runImpl builds the job through
 * createJob, deletes the output directory if asked, drains the query's token stream to execute it,
 * and can then list or print the output files. setLibConf must be called before run reaches export
 * or job creation, because both read m_libConfig.
 */
package oracle.hadoop.xquery.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.jar.JarFile;

import javax.xml.transform.stream.StreamSource;
import javax.xml.xquery.XQException;

import oracle.hadoop.xquery.adapter.OXHFileParameters;
import oracle.hadoop.xquery.cli.OXHCli;
import oracle.hadoop.xquery.cli.OXHCliException;
import oracle.hadoop.xquery.cli.OXHLibConfiguration;
import oracle.hadoop.xquery.compiler.PlanStatVisitor;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.exceptions.OXHMessages;
import oracle.hadoop.xquery.runtime.MRMasterContext;
import oracle.xml.xquery.OXQEntity;
import oracle.xml.xquery.compiler.Expression;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.util.IOTools;
import oracle.xml.xquery.util.Pair;
import oracle.xml.xquery.xdbc.ConnectionMode;
import oracle.xml.xquery.xdbc.PreparedStatement;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;
import oracle.xml.xquery.xdbcimpl.AbstractStatement;
import oracle.xml.xquery.xdbcimpl.XqueryStatement;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileConstants;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.io.JsonEncoder;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.FsShell;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.util.ToolRunner;

public final class OXHCliImpl extends OXHCli
{   
    /**
     * Built once in the static initializer and shared by every instance; run parses each argument
     * array against it.
     */
    private static final Options OPTIONS;
    private static final Option OPT_PRINT;
    private static final Option OPT_LS;
    private static final Option OPT_CLEAN;
    private static final Option OPT_OUTPUT;
    private static final Option OPT_SKIPERRORS;
    private static final Option OPT_VERSION;
    private static final Option OPT_EXPORT_LIB_OOZIE;
    private static final Option OPT_SHARE_LIB;
    private static final Option OPT_X_PLAN_STAT;
    
    /**
     * Supplies the local jar set to exportClasspath and is passed to each MRMasterContext created
     * in createJob.
     */
    private OXHLibConfiguration m_libConfig;
    
    public void setLibConf(OXHLibConfiguration libConfig) 
    {
        m_libConfig = libConfig;
    }
    
    /**
     * Argument and operand errors throw with code 1; export, XQuery and I/O failures throw with
     * code 2. For example, "q.xq extra" leaves two operands and fails with code 1. A successful
     * run returns runImpl's exit code.
     */
    @Override
    public int run(String[] args) throws OXHCliException 
    {
        CommandLineParser parser = new GnuParser();
        CommandLine cmdLine;
        try 
        {
            cmdLine = parser.parse(OPTIONS, args);
        } 
        catch (ParseException ex) 
        {
            throw new OXHCliException(1, OXHCliException.createMessage(10, new Object[]{Arrays.toString(args)}), ex);
        }
        // This is checked before any configuration is built, so -version works even when no query
        // is given.
        if (cmdLine.hasOption(OPT_VERSION.getOpt())) 
        {
            System.out.println(getProductBanner());
            return 0;
        }
        if (LOG.isInfoEnabled()) 
        {
            LOG.info(getProductBanner());
        }       
        // The configuration is built before the export branch because exportClasspath needs its
        // Hadoop configuration to resolve the target file system.
        OXHConfiguration oxhConfig = createOXHConfiguration(cmdLine);
        if (cmdLine.hasOption(OPT_EXPORT_LIB_OOZIE.getOpt())) 
        {
            String libPath = cmdLine.getOptionValue(OPT_EXPORT_LIB_OOZIE.getOpt());
            
            try 
            {
                exportClasspath(libPath, oxhConfig);
                return 0;
            } 
            catch (Exception ex) 
            {
                throw new OXHCliException(2, OXHCliException.createMessage(1, new Object[]{OXHMessages.get(44)}), ex);
            }
        }
        // getArgs holds what remains after option parsing, and exactly one entry, the query file
        // path, is accepted.
        String[] operands = cmdLine.getArgs();
        if (operands.length != 1) 
        {
            throw new OXHCliException(1, OXHCliException.createMessage(10, new Object[]{Arrays.toString(operands)}));
        }
        String query = operands[0];
        try 
        {
            return runImpl(new File(query), oxhConfig, cmdLine);
        } 
        catch (XQException ex) 
        {
            throw new OXHCliException(2, OXHCliException.createMessage(1, new Object[]{ex.getMessage()}), ex);
        } 
        catch (IOException ex) 
        {
            // IOException uses toString, so the exception class name appears in the message;
            // XQException uses only its message.
            throw new OXHCliException(2, OXHCliException.createMessage(1, new Object[]{ex.toString()}), ex);
        }
    }

    /**
     * Creates the target directory if it is missing, and throws if the path exists as a file. It
     * then copies the library jars, plus oxh.jar and its manifest Class-Path jars when oxh.jar
     * exists in the code directory. Each file keeps only its base name at the destination.
     */
    private void exportClasspath(String exportPath, OXHConfiguration oxhConfig) throws IOException, OXHCliException 
    {
        Path exportDir = new Path(exportPath);
        FileSystem dstFS = exportDir.getFileSystem(oxhConfig.getHadoopConfiguration());
        if (dstFS.exists(exportDir)) 
        {
            if (!dstFS.isDirectory(exportDir)) 
            {
                throw new IOException(OXHMessages.get(42, exportDir.toString()));
            }
        } 
        else 
        {
            if (!dstFS.mkdirs(exportDir)) 
            {
                throw new IOException(OXHMessages.get(43, exportDir.toString()));
            }
        }
        
        // The LinkedHashSet keeps insertion order and drops duplicates, so a jar named both by the
        // library configuration and by the manifest is copied once.
        LinkedHashSet<File> jars = m_libConfig.getLibLocal();
        // When no code directory is found, only the library configuration's jars are exported.
        String codeDir = OXHLibConfiguration.findCodeDir(getClass());
        if (codeDir != null) 
        {
            File oxhJar = new File(codeDir, "oxh.jar");
            if (oxhJar.exists()) 
            {
                jars.add(oxhJar);
                JarFile jar = new JarFile(oxhJar);
                String cp = jar.getManifest()
                  .getMainAttributes().getValue("Class-Path");
                jar.close();
                // Class-Path entries are space-separated paths resolved against codeDir. The entry
                // "." is skipped because it names the directory itself, and entries not present on
                // disk are skipped without error.
                StringTokenizer st = new StringTokenizer(cp, " ");
                while (st.hasMoreTokens()) 
                {
                    String name = st.nextToken();
                    if (".".equals(name)) 
                    {
                        continue;
                    }
                    File jarFile = new File(codeDir, name);
                    if (jarFile.exists()) 
                    {
                        jars.add(jarFile);
                    }
                }
                File codeRootDir = new File(codeDir);
                // This is resolved relative to the code directory, that is, a sibling oozie/lib
                // directory of it.
                File oxhOozieJar = new File(codeRootDir, "../oozie/lib/oxh-oozie.jar");
                if (oxhOozieJar.exists()) 
                {
                    jars.add(oxhOozieJar);
                }
            } 
        }
        for (File srcFile : jars) 
        {
            Path dstFile = new Path(exportDir, srcFile.getName());
            if (LOG.isInfoEnabled()) 
            {
                LOG.info(srcFile.toString() + " -> " + dstFile.toString());
            }
            // Passing false keeps the local source files after copying.
            FileUtil.copy(srcFile, dstFS, dstFile, false, oxhConfig.getHadoopConfiguration());
        }
    }

    /**
     * The query is compiled before the output directory is deleted, so a query that fails to
     * compile leaves earlier output untouched. The context is closed before the output is listed
     * or printed.
     */
    public int runImpl(File query, OXHConfiguration oxhConfig, CommandLine cmdLine) throws XQException, IOException 
    {
        Path outputPath = oxhConfig.getOutputDir();
        FileSystem fs = outputPath.getFileSystem(oxhConfig.getHadoopConfiguration());
        if (LOG.isInfoEnabled()) 
        {
            LOG.info(OXHCliException.createMessage(12, new Object[]{query, outputPath}));
        }
        OXHContext oxhContext = new OXHContext(oxhConfig, ConnectionMode.MAPREDUCE_MASTER);
        Pair<OXHJob, MRMasterContext> jobAndCtx;
        try 
        {
            jobAndCtx = this.createJob(oxhContext, query);
        } 
        catch (XQueryException ex) 
        {
            // Only OXH0015 with debug logging enabled logs the exception's attached path. The
            // exception is rethrown unchanged in every case.
            if (OXHException.OXH0015.equals(ex) && LOG.isDebugEnabled()) 
            {
                Object path = ex.getAttachment();
                if (path != null) 
                {
                    LOG.debug(OXHCliException.createMessage(9, new Object[]{path}));
                }
            }
            throw ex;
        }
        
        OXHJob job = jobAndCtx.first();
        MRMasterContext mrContext = jobAndCtx.second();
        
        PreparedStatement expr = job.getExpression();
        
        if(cmdLine.hasOption(OPT_X_PLAN_STAT.getOpt())) 
        {
            // The cast requires the prepared statement to be an XqueryStatement; statistics are
            // taken from the optimized query body.
            Expression planBody =  ((XqueryStatement)expr).getModule().getOptimizedBody();    
            
            PlanStatVisitor visitor = new PlanStatVisitor();
            planBody.accept(visitor);
            
            Properties stats = visitor.getStats();
            // With query q.xq this yields "-Xplanstat(q.xq)", which is written as the header
            // comment of the properties output.
            String comment = String.format("-%s(%s)", OPT_X_PLAN_STAT.getOpt(), job.getQueryName());
            String statPath = cmdLine.getOptionValue(OPT_X_PLAN_STAT.getOpt());
            // The -Xplanstat argument is optional: with a path the statistics go to that file, and
            // without one they go to standard error.
            if (statPath != null) 
            {
                FileOutputStream oStream = new FileOutputStream(statPath);
                stats.store(oStream, comment);
                oStream.close();
            }
            else
            {
                stats.store(System.err, comment);
            }
        }
        // The output directory is deleted recursively when -clean is given or when the
        // configuration reports the default output directory.
        boolean clean = cmdLine.hasOption(OPT_CLEAN.getOpt()) || oxhConfig.isDefaultOutputDir();
        if (clean) 
        {
            fs.delete(outputPath, true);
        }
        try 
        {
            // The returned tokens are discarded; reading them to the end is what drives execution.
            TokenIterator tokens = expr.execute();
            tokens.open();
            // consume every token so the whole query runs
            while (tokens.next() != null) 
            {
            }
            tokens.close();
        } 
        finally 
        {
            // The context is closed even when execution throws; an interruption during close is
            // only logged, so the original outcome stands.
            try 
            {
                oxhContext.close();
            } 
            catch (InterruptedException ex) 
            {
                if (LOG.isWarnEnabled()) 
                {
                    LOG.warn(ex.toString(), ex);
                }
            }
        }
        if (LOG.isInfoEnabled()) 
        {
            LOG.info(OXHCliException.createMessage(13, new Object[]{query, outputPath}));
        }
        boolean ls = cmdLine.hasOption(OPT_LS.getOpt());
        boolean print = cmdLine.hasOption(OPT_PRINT.getOpt());
        // Listing and printing are both skipped when the query produced no output directory.
        if ((ls || print) && fs.exists(outputPath)) 
        {
            if (ls) 
            {
                // A nonzero -ls status is returned at once, and printing is skipped.
                int res = runFsShell("-ls", Collections.singleton(outputPath), oxhConfig);
                if (res != 0) 
                {
                    return res;
                }
            }
            if (print) 
            {
                String pattern = cmdLine.getOptionValue(OPT_PRINT.getOpt());
                // A pattern is appended under the output directory, so output /out with pattern
                // part* globs /out/part*. Without a pattern, the direct children of the output
                // directory are printed.
                FileStatus[] files = pattern == null ? fs.listStatus(outputPath) : fs.globStatus(outputPath.suffix("/" + pattern));
                print(files, oxhConfig.getHadoopConfiguration());
            }
        }
        // Exit code 3 is returned only when skip-errors is enabled and the MapReduce context
        // recorded skipped errors; otherwise the code is 0.
        return !oxhConfig.isSkipErrors() || !mrContext.hasSkippedErrors() ? 0 : 3;
    }
    
    /**
     * The -sharelib value is written into the object getConf returns before OXHConfiguration wraps
     * it, so the shared library path is visible through that configuration.
     */
    private OXHConfiguration createOXHConfiguration(CommandLine cmdLine) 
    {
        Configuration hadoopConf = this.getConf();
        if (cmdLine.hasOption(OPT_SHARE_LIB.getOpt())) 
        {
            hadoopConf.set(OXHLibConfiguration.SHARE_LIB_PROP, cmdLine.getOptionValue(OPT_SHARE_LIB.getOpt()));
        }
        OXHConfiguration oxhConfig = new OXHConfiguration(hadoopConf);
        oxhConfig.disableParserWarning();
        if (cmdLine.hasOption(OPT_OUTPUT.getOpt())) 
        {
            oxhConfig.setOutputDir(cmdLine.getOptionValue(OPT_OUTPUT.getOpt()));
        }
        if (cmdLine.hasOption(OPT_SKIPERRORS.getOpt())) 
        {
            oxhConfig.setSkipErrors(true);
        }
        return oxhConfig;
    }

    /**
     * A null array prints nothing. Directories are skipped, and only files whose name starts with
     * a character accepted by isOutputNameChar are printed.
     */
    public static void print(FileStatus[] files, Configuration hadoopConf) throws IOException 
    {
        if (files != null) 
        {
            for (FileStatus fs : files) 
            {
                if (!fs.isDir()) 
                {
                    Path path = fs.getPath();
                    if (OXHFileParameters.isOutputNameChar(path.getName().charAt(0))) 
                    {
                        print(path, hadoopConf);
                    }
                }
            }
        }
    }
    
    /**
     * Reads with checksum verification. Avro container files are printed as JSON, and anything
     * else is copied byte for byte to standard output. Passing false to copyBytes leaves
     * System.out open, and the input is closed in finally.
     */
    public static void print(Path srcPath, Configuration hadoopConf) throws IOException 
    {
        FileSystem srcFS = srcPath.getFileSystem(hadoopConf);
        srcFS.setVerifyChecksum(true);
        BufferedInputStream bis = new BufferedInputStream(srcFS.open(srcPath));
        try 
        {
            if (isAvro(bis)) 
            {
                printAvro(bis);
            } 
            else 
            {
                IOUtils.copyBytes(bis, System.out, hadoopConf, false);
            }
        } 
        finally 
        {
            bis.close();
        }
    }

    /**
     * The writer schema is read from the container header. Each record is encoded as JSON onto
     * standard output, followed by one trailing newline.
     */
    @SuppressWarnings("Convert2Diamond")
    private static void printAvro(BufferedInputStream in) throws IOException {
        DatumReader<Object> dr = new GenericDatumReader<Object>();
        DataFileStream<Object> dfr = new DataFileStream<Object>(in, dr);
                
        Schema schema = dfr.getSchema();
        
        DatumWriter writer = new GenericDatumWriter(schema);
        
        JsonEncoder encoder = EncoderFactory.get().jsonEncoder(schema, System.out);
        encoder.configure(System.out);
        while (dfr.hasNext()) 
        {
            writer.write(dfr.next(), encoder);
        }
        encoder.flush();
        dfr.close();
        System.out.println();
    }
    
    /**
     * mark and reset return the stream to its start, so the printer chosen next reads the magic
     * bytes again. A mark limit equal to the magic length covers the bytes read here.
     */
    private static boolean isAvro(BufferedInputStream bis) throws IOException 
    {
        byte[] magic = new byte[DataFileConstants.MAGIC.length];
        bis.mark(magic.length);
        IOTools.readAll(bis, magic);
        bis.reset();
        return Arrays.equals(magic, DataFileConstants.MAGIC);
    }
    
    /**
     * For "-ls" and one path /out, the argument array is ["-ls", "/out"]. The shell runs on a new
     * Configuration copied from the job's, and any checked exception is rethrown as a
     * RuntimeException.
     */
    private int runFsShell(String command, Collection<Path> paths, OXHConfiguration config) throws IOException 
    {
        String[] args = new String[1+paths.size()];
        int i = 0;
        args[i++] = command;
        for (Path path : paths) 
        {
            args[i++] = path.toString();
        }
        FsShell shell = new FsShell();
        int result;
        try 
        {
            result = ToolRunner.run(new Configuration(config.getHadoopConfiguration()), shell, args);
        } 
        catch (Exception ex) 
        {
            throw new RuntimeException(ex);
        }
        return result;
    }

    /**
     * The query is read once. The same bytes feed the parser through a stream whose system id is
     * the file's URI, and are also stored in the job. Each job gets a random UUID. The MapReduce
     * master context is attached as the statement's product extension before the statement is
     * stored in the job.
     */
    private Pair<OXHJob, MRMasterContext> createJob(OXHContext oxhContext, File query) throws XQueryException, IOException 
    {
        byte[] querySrc = readQueryFile(query);
        StreamSource streamQuery = new StreamSource(new ByteArrayInputStream(querySrc), query.toURI().toString());
        
        OXQEntity xQuery = new OXQEntity(streamQuery);
        
        OXHJob job = new OXHJob(UUID.randomUUID(), query.getName(), querySrc, oxhContext);
        
        MRMasterContext mrContext = job.createMRMasterContext(m_libConfig);
        PreparedStatement expr = oxhContext.prepareStatement(xQuery);
        
        ((AbstractStatement) expr).getExecutionContext().setProductExtension(mrContext);
        job.setExpression(expr);            
        
        return Pair.of(job, mrContext);
    }

    private byte[] readQueryFile(File query) throws IOException 
    {
        FileInputStream fin = new FileInputStream(query);
        try 
        {
            // The buffer and the copy chunk are both 1024 bytes; the output buffer grows as needed
            // for larger queries.
            ByteArrayOutputStream bout = new ByteArrayOutputStream(0x400);
            IOTools.copy(fin, bout, new byte[0x400]);
            return bout.toByteArray();
        } 
        finally 
        {
            IOTools.closeQuietly(fin);
        }
    }
    
    /**
     * Combines the package's specification title and version, its implementation version, the
     * MapReduce version and the current date into one message.
     */
    private String getProductBanner() 
    {
        Package pkg = getClass().getPackage();
        return OXHCliException.createMessage(11, new Object[]{pkg.getSpecificationTitle(), pkg.getSpecificationVersion(),
                pkg.getImplementationVersion(), OXHConfiguration.getMRVersion(getConf()), new Date()});
    }
    
    /**
     * Registers every option. -print and -Xplanstat take one optional argument; -output,
     * -exportliboozie and -sharelib require one; the rest are plain flags.
     */
    static 
    {
        Options options = new Options();
        
        OPT_PRINT = new Option("print", OXHMessages.get(19));
        OPT_PRINT.setArgs(1);
        OPT_PRINT.setArgName("pattern");
        OPT_PRINT.setOptionalArg(true);
        options.addOption(OPT_PRINT);
        
        OPT_LS = new Option("ls", OXHMessages.get(20));
        options.addOption(OPT_LS);
        
        OPT_CLEAN = new Option("clean", OXHMessages.get(21));
        options.addOption(OPT_CLEAN);
        
        OPT_OUTPUT = new Option("output", OXHMessages.get(22));
        OPT_OUTPUT.setArgs(1);
        OPT_OUTPUT.setArgName("path");
        OPT_OUTPUT.setOptionalArg(false);
        options.addOption(OPT_OUTPUT);
        
        OPT_SKIPERRORS = new Option("skiperrors", OXHMessages.get(23));
        options.addOption(OPT_SKIPERRORS);
        
        OPT_VERSION = new Option("version", OXHMessages.get(39));
        options.addOption(OPT_VERSION);
        
        OPT_EXPORT_LIB_OOZIE = new Option("exportliboozie", OXHMessages.get(41));
        OPT_EXPORT_LIB_OOZIE.setArgs(1);
        OPT_EXPORT_LIB_OOZIE.setArgName("path");
        OPT_EXPORT_LIB_OOZIE.setOptionalArg(false);
        options.addOption(OPT_EXPORT_LIB_OOZIE);
        
        OPT_SHARE_LIB = new Option("sharelib", OXHMessages.get(45));
        OPT_SHARE_LIB.setArgs(1);
        OPT_SHARE_LIB.setArgName("path");
        OPT_SHARE_LIB.setOptionalArg(false);
        options.addOption(OPT_SHARE_LIB);
        
        OPT_X_PLAN_STAT = new Option("Xplanstat", OXHMessages.get(24));
        OPT_X_PLAN_STAT.setArgs(1);
        OPT_X_PLAN_STAT.setArgName("path");
        OPT_X_PLAN_STAT.setOptionalArg(true);
        options.addOption(OPT_X_PLAN_STAT);

        
        OPTIONS = options;
    }
}
