package oracle.hadoop.xquery.adapter.solr;

import org.apache.solr.core.HdfsDirectoryFactory;

/**
 * The indexer tool's HDFS directory factory, also taking file: paths as absolute, so that its
 * reducers write their index on the local file system under the local job runner.
 */
public class LocalFsDirectoryFactory extends HdfsDirectoryFactory
{
    @Override
    public boolean isAbsolute(String path)
    {
        return super.isAbsolute(path) || path.startsWith("file:/");
    }
}
