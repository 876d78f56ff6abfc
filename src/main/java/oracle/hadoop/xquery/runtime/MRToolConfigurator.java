/*
 * Abstract hook through which an implementation sets up a given MRTool, possibly raising I/O
 * errors.
 */
package oracle.hadoop.xquery.runtime;

import java.io.IOException;

import oracle.xml.xquery.exceptions.XQueryException;

public abstract class MRToolConfigurator extends MRRunnableConfigurator {
  public abstract void configure(MRTool tool) throws XQueryException, IOException;
}
