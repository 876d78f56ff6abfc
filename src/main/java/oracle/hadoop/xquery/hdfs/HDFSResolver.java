/*
 * Serves document, entity, module, schema and text requests from Hadoop file systems: a system id
 * URI without a fragment is opened on the file system its scheme selects under the given
 * configuration.
 */
package oracle.hadoop.xquery.hdfs;

import java.io.IOException;
import java.net.URI;

import javax.xml.xquery.XQException;

import oracle.xml.xquery.OXQEntity;
import oracle.xml.xquery.OXQEntityKind;
import oracle.xml.xquery.OXQEntityLocator;
import oracle.xml.xquery.OXQEntityResolver;
import oracle.xml.xquery.OXQEntityResolverRequestOptions;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * JSR 225 entity resolver for locating documents from Hadoop HDFS.
 */
public final class HDFSResolver extends OXQEntityResolver {

    /** Hadoop configuration **/
    private final Configuration m_config;

    public HDFSResolver(Configuration conf) {
        m_config = conf;
    }

    public OXQEntity resolveEntity(
        OXQEntityKind kind,
        OXQEntityLocator locator,
        OXQEntityResolverRequestOptions requestOptions)
        throws XQException, IOException
    {
        switch (kind) {
            case DOCUMENT:
            case XML_ENTITY:
            case MODULE:
            case SCHEMA:
            case TEXT: {
                URI uri = locator.getSystemIdAsURI();
                // Requests with no URI or with a fragment, like every other kind, fall through to
                // null.
                if (uri != null && uri.getFragment() == null) {
                    return getDocument(uri);
                }
            }
        }
        return null;
    }

    private OXQEntity getDocument(URI uri) throws IOException {
        FileSystem fs;
        try {
            fs = FileSystem.get(uri, m_config);
        }
        catch (IOException ex) {
            // A file system that cannot be obtained gives null, yet an IOException from open below
            // reaches the caller.
            return null;
        }

        // Only the URI path goes to open, since scheme and authority already chose fs; the stream
        // is then enlisted with the entity for closing.
        FSDataInputStream in = fs.open(new Path(uri.getPath()));
        OXQEntity result = new OXQEntity(in);
        result.enlistCloseable(in);
        return result;
    }
}
