/*
 * Empty abstract base type; MRToolConfigurator extends it.
 */
package oracle.hadoop.xquery.runtime;

public abstract class MRRunnableConfigurator {
}
