/*
 * Returns, as strings, the paths of Hadoop file system entries matching a glob pattern taken from
 * the first argument. fetchNext runs a three-state machine: ST_INIT reads the pattern, resolves
 * the file system from its URI and the Hadoop configuration held in OXHContext, and globs; ST_NEXT
 * hands out one stored match per call; ST_DONE returns null from then on. init must run first so
 * the state starts at ST_INIT.
 */
package oracle.hadoop.xquery.hdfs;

import java.io.IOException;

import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.iterators.FirstOrderIterator;
import oracle.xml.xquery.tokens.StringToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Implemenation of the hdfs-files(patterns) function
 */
public final class HDFSFind extends FirstOrderIterator {

    /** Initial state **/
    private static final int ST_INIT = 0;

    /** Returning results **/
    private static final int ST_NEXT = 1;

    /** End of iteration **/
    private static final int ST_DONE = 2;

    /**
     * Current state; set to ST_INIT by init and moved only forward, to ST_NEXT or straight to
     * ST_DONE.
     */
    private int m_state;
    /**
     * Matches from the glob and the index of the next one to return; both are read only in
     * ST_NEXT, where the index stays below the array length.
     */
    private FileStatus[] m_fileStatuses;
    private int m_fileIdx;

    public HDFSFind(
        Context context,
        Context subContext,
        TokenIterator[] subIters) {
        super(context, subContext, subIters);
    }

    @Override
    protected void init() throws XQueryException {
        super.init();
        m_state = ST_INIT;
    }

    protected Token fetchNext() throws XQueryException {
        // The loop lets ST_INIT, after storing matches, break out of the switch and reach ST_NEXT
        // within the same call, so the first match comes back at once.
        for (;;) {

            switch (m_state) {

                case ST_INIT: {
                    // Get the next pattern
                    StringToken pattern = (StringToken) m_subIters[0].next();
                    if (pattern == null) {
                        m_state = ST_DONE;
                        return null;
                    }
                    String patternStr = pattern.getStringValue();

                    // Create a Path from the pattern
                    Path patternPath;
                    try {
                        patternPath = new Path(patternStr);
                    } catch (IllegalArgumentException ex) {
                        // A pattern that Path cannot parse is reported as OXH0016 with the pattern
                        // text as its message argument.
                        throw OXHException.OXH0016.create(m_sourceLoc, ex, patternStr);
                    }

                    // Get the HDFS file system and configuration
                    Configuration hadoopConf =
                        OXHContext.get(m_context).getConfiguration().getHadoopConfiguration();

                    FileSystem fileSystem;
                    try {
                        // The file system is chosen by the pattern URI's scheme and authority, so
                        // a fully qualified pattern can reach a file system other than the
                        // default.
                        fileSystem = FileSystem.get(patternPath.toUri(), hadoopConf);
                    } catch (IOException ex) {
                        throw OXHException.OXH0009.create(m_sourceLoc, ex, ex.getMessage());
                    }

                    // Get statuses of matching files
                    FileStatus[] fileStatuses;
                    try {
                        fileStatuses = fileSystem.globStatus(patternPath);
                    } catch (IOException ex) {
                        throw OXHException.OXH0009.create(m_sourceLoc, ex, ex.getMessage());
                    }

                    // No match, whether globStatus gives null or an empty array, ends the sequence
                    // at once.
                    if (fileStatuses == null || fileStatuses.length == 0) {
                        m_state = ST_DONE;
                        return null;
                    }

                    // Return the paths of hte files
                    m_fileStatuses = fileStatuses;
                    m_fileIdx = 0;
                    m_state = ST_NEXT;
                    break;
                }

                case ST_NEXT: {
                    // Return the location of the next matching files
                    FileStatus fileStatus = m_fileStatuses[m_fileIdx++];
                    // With three matches, calls take indexes 0, 1 and 2; after the third the index
                    // is 3, the state becomes ST_DONE and the next call returns null.
                    if (m_fileIdx >= m_fileStatuses.length) {
                        m_state = ST_DONE;
                    }

                    Path path = fileStatus.getPath();
                    return m_tokenFactory.createString(path.toString());
                }

                case ST_DONE: {
                    return null;
                }

                default: {
                    throw new IllegalStateException(String.valueOf(m_state));
                }
            }
        }
    }
}
