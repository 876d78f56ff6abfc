/*
 * Runs a named Hadoop Tool class through ToolRunner with the job's configuration and collected
 * arguments. Callers set the tool class, arguments and paths, and the paths are used only for the
 * submit log line. run configures the library path, logs the submission, loads and instantiates
 * the class with this class's loader, and counts exit code zero as success. cleanup runs in every
 * case with the outcome, and failures surface as OXH0027.
 */
package oracle.hadoop.xquery.runtime;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.exceptions.OXHMessages;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.xdbc.Context;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * The engine-side representation of a Hadoop Tool job that is configured by implementations
 * of MRToolConfigurator.
 * 
 */
public final class MRTool extends MRRunnable {
  private String m_toolClassName;
  /**
   * Starts as the immutable empty list; addArg replaces it with an ArrayList before the first add.
   */
  private List<String> m_toolArgs = Collections.emptyList();
  private Path[] m_inputPaths;
  private Path m_outputPath;

  public MRTool(final MRMasterContext mrContext, Job job, String jobId, String scratchPathRel,
      final Context dync, final List<URI> classpaths, final List<URI> nativeLibPath,
      XQuerySourceLocation loc) {
    super(mrContext, job, jobId, dync, scratchPathRel, classpaths, nativeLibPath, loc);
  }

  public void setTool(String toolClassName) {
    m_toolClassName = toolClassName;
  }

  public void addArg(String a) {
    if (m_toolArgs.isEmpty()) m_toolArgs = new ArrayList<String>();
    m_toolArgs.add(a);
  }

  public void setInputPaths(Path[] values) {
    m_inputPaths = values;
  }

  public void setOutputPath(Path value) {
    m_outputPath = value;
  }

  @Override
  public Path[] getInputPaths() {
    return m_inputPaths;
  }

  @Override
  public Path getOutputPath() {
    return m_outputPath;
  }

  @Override
  public void getLogHeader(StringBuilder sb) throws XQueryException {
    // The tool class must be set before logSubmit; run logs before loading the class, so an unset
    // class fails here.
    if (m_toolClassName == null) throw new IllegalStateException(OXHMessages.get(30));
    sb.append(OXHMessages.get(17, m_toolClassName));
    if (getJobName() != null) sb.append(OXHMessages.get(18, getJobName()));
    if (!m_toolArgs.isEmpty()) sb.append(" with args ").append(m_toolArgs);
  }

  @Override
  protected void configure() throws XQueryException {
    super.configure();
    m_configuration.setLibPath(m_classpath, m_nativeLibPath, false);
  }

  public void run() throws XQueryException {
    configure();
    logSubmit();

    boolean success = false;
    try {
      ClassLoader cl = getClass().getClassLoader();
      // The class is initialized on load; load, instantiation and cast failures all reach the
      // catch below.
      Class<?> clazz = Class.forName(m_toolClassName, true, cl);
      Tool tool = (Tool) clazz.newInstance();
      int r = ToolRunner.run(m_job.getConfiguration(), tool, m_toolArgs
          .toArray(new String[m_toolArgs.size()]));
      // Any nonzero exit code counts as failure.
      success = (r == 0);
    } catch (Exception e) {
      // Any exception, including a class that does not implement Tool, becomes OXH0027 carrying
      // the cause's message.
      throw OXHException.OXH0027.create(m_sourceLoc, e, e.getMessage());
    } finally {
      // Runs on both normal and exceptional exit; after an exception success is still false.
      cleanup(success);
    }

    // A nonzero exit without an exception also raises OXH0027, with an empty message, after
    // cleanup.
    if (!success) throw OXHException.OXH0027.create(m_sourceLoc, "");
  }
}
