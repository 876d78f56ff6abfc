package oracle.hadoop.xquery.cli;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.hadoop.xquery.context.OXHConstants;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * The library jars a query's jobs need beyond oxh.jar's own class path: the jars of the homes
 * named for the Avro, loader, key/value store and Solr formats (by configuration property or
 * environment variable, see OXHConstants), or, when a share-lib directory is set, the jars
 * shared there.
 */
public class OXHLibConfiguration
{
    public static final String SHARE_LIB_PROP = "oracle.hadoop.xquery.lib.share";

    private final Configuration m_conf;

    public OXHLibConfiguration(Configuration conf)
    {
        m_conf = conf;
    }

    /**
     * The directory holding the jar (or class directory) the class was loaded from, or null.
     */
    public static String findCodeDir(Class<?> cls)
    {
        try
        {
            File code = new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI());
            return code.isFile() ? code.getParent() : code.getPath();
        }
        catch (URISyntaxException | RuntimeException ex)
        {
            return null;
        }
    }

    /**
     * The jars of every format home that is set; a new set on each call.
     */
    public LinkedHashSet<File> getLibLocal()
    {
        LinkedHashSet<File> jars = new LinkedHashSet<File>();
        for (String format : new String[]{"avro", "oracle", "kv", "solr"})
        {
            jars.addAll(getHomeFiles(format, ".jar"));
        }
        return jars;
    }

    /**
     * The class path of a job in the role "worker" or "loader" for the given [format, method]
     * pairs.
     */
    public List<URI> getClassPath(String role, Set<List<String>> formatAndMethod, boolean qualify) throws IOException
    {
        String share = m_conf.get(SHARE_LIB_PROP);
        List<URI> paths = new ArrayList<URI>();
        if (share != null)
        {
            Path dir = new Path(share);
            FileSystem fs = dir.getFileSystem(m_conf);
            for (FileStatus st : fs.listStatus(dir))
            {
                if (st.getPath().getName().endsWith(".jar"))
                {
                    paths.add(qualify ? fs.makeQualified(st.getPath()).toUri() : st.getPath().toUri());
                }
            }
            return paths;
        }
        for (List<String> fm : formatAndMethod)
        {
            for (File f : getHomeFiles(fm.get(0), ".jar"))
            {
                paths.add(f.toURI());
            }
        }
        return paths;
    }

    /**
     * The native libraries of the format homes, for the loader role.
     */
    public List<URI> getNativeLibPath(String role, Set<List<String>> formatAndMethod, boolean qualify)
    {
        List<URI> paths = new ArrayList<URI>();
        for (List<String> fm : formatAndMethod)
        {
            for (File f : getHomeFiles(fm.get(0), ".so"))
            {
                paths.add(f.toURI());
            }
        }
        return paths;
    }

    private List<File> getHomeFiles(String format, String suffix)
    {
        List<File> files = new ArrayList<File>();
        String home = null;
        if ("avro".equals(format))
        {
            home = getHome(OXHConstants.AVRO_HOME_CONF_PROP, OXHConstants.AVRO_HOME_ENV_VAR);
        }
        else if ("oracle".equals(format))
        {
            home = getHome(OXHConstants.OLH_HOME_CONF_PROP, OXHConstants.OLH_HOME_ENV_VAR);
        }
        else if (format != null && format.startsWith("kv"))
        {
            home = getHome(OXHConstants.KV_HOME_CONF_PROP, OXHConstants.KV_HOME_ENV_VAR);
        }
        else if ("solr".equals(format))
        {
            home = getHome(OXHConstants.SOLR_HOME_CONF_PROP, OXHConstants.SOLR_HOME_ENV_VAR);
        }
        File[] list = home == null ? null : new File(home, "lib").listFiles();
        if (list != null)
        {
            for (File f : list)
            {
                if (f.getName().endsWith(suffix))
                {
                    files.add(f);
                }
            }
        }
        return files;
    }

    private String getHome(String confProp, String envVar)
    {
        String home = m_conf.get(confProp);
        return home != null ? home : System.getenv(envVar);
    }
}
