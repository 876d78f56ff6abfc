/*
 * Base for runnable query steps that schedule deletion of Hadoop paths or local files. Each
 * deletion is wrapped in a DeleteResource and registered with the dynamic context's
 * ResourceCloser. The setDeleteOnCompletion overloads also keep the resources in
 * m_closeableResources so that cleanup can close them early. The setDeleteOnQueryCompletion
 * overloads leave them to the closer alone. A DeleteResource deletes at most once, so closing it
 * both from cleanup and from the closer triggers only one delete.
 */
package oracle.hadoop.xquery.runtime;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.exceptions.OXHMessages;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.runtime.util.CloseableResource;
import oracle.xml.xquery.runtime.util.ResourceCloser;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.util.XQueryLogger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public abstract class OXHRunnable
{
//
// Api methods
//
  public abstract void run() throws XQueryException, IOException;
//
// Configuration
//
  public void setDeleteOnCompletion(Path... paths)
         throws XQueryException, IOException
  {
    // An empty argument returns before the list is allocated.
    if (paths.length == 0)
      return;

    // Created lazily and shared by the Path and File overloads.
    if (m_closeableResources == null)
      m_closeableResources = new ArrayList<CloseableResource>();

    ResourceCloser resourceCloser = m_dynamicContext.getResourceCloser();

    for (Path path : paths)
    {
      DeletePath resource = createDeletePath(path);
      resourceCloser.registerResource(resource);
      m_closeableResources.add(resource);
    }
  }

  public void setDeleteOnCompletion(File... files)
         throws XQueryException, IOException
  {
    if (files.length == 0)
      return;

    if (m_closeableResources == null)
      m_closeableResources = new ArrayList<CloseableResource>();

    ResourceCloser resourceCloser = m_dynamicContext.getResourceCloser();

    for (File file : files)
    {
      DeleteFile resource = createDeleteFile(file);
      resourceCloser.registerResource(resource);
      m_closeableResources.add(resource);
    }
  }

  public void cleanup(boolean completed)
  {
    if (m_closeableResources != null)
    {
      // Closes only the resources added through setDeleteOnCompletion, copied into an array for
      // closeResource.
      m_dynamicContext.getResourceCloser().
        closeResource(m_closeableResources.
                      toArray(new CloseableResource[m_closeableResources.size()]));
    }
  }
//
// Configuration
//
  public void setDeleteOnQueryCompletion(Path... paths)
         throws XQueryException, IOException
  {
    // These resources are not added to m_closeableResources, so cleanup leaves them alone.
    ResourceCloser resourceCloser = m_dynamicContext.getResourceCloser();

    for (Path path : paths)
    {
      resourceCloser.registerResource(createDeletePath(path));
    }
  }

  private DeletePath createDeletePath(Path path)
          throws IOException
  {
    // The file system is chosen from the path and the Hadoop configuration of the master context,
    // so a path with another scheme is deleted from its own file system.
    Configuration config = m_mrContext.getOXHContext().getConfiguration().
                              getHadoopConfiguration();

    return new DeletePath(path.getFileSystem(config), path, m_mrContext.getLogger());
  }

  public void setDeleteOnQueryCompletion(File... files)
         throws XQueryException, IOException
  {
    ResourceCloser resourceCloser = m_dynamicContext.getResourceCloser();

    for (File file : files)
    {
      resourceCloser.registerResource(createDeleteFile(file));
    }
  }

  private DeleteFile createDeleteFile(File file)
          throws IOException
  {
    return new DeleteFile(file, m_mrContext.getLogger());
  }

//
// Constructors
//
  protected OXHRunnable(MRMasterContext    mrContext,
                        Context            dynamicContext,
                        XQuerySourceLocation sourceLoc)
  {
    m_mrContext       = mrContext;
    m_dynamicContext  = dynamicContext;
    m_sourceLoc       = sourceLoc;
  }

//
// Attributes
//
  protected final MRMasterContext m_mrContext;
  protected final Context     m_dynamicContext;
  protected final XQuerySourceLocation m_sourceLoc;
  /**
   * Stays null until the first non-empty setDeleteOnCompletion call.
   */
  protected List<CloseableResource> m_closeableResources;
//
// Inner classes
//
  private static final class DeleteFile extends DeleteResource
  {
    public DeleteFile(File file, XQueryLogger logger)
    {
      super(logger);
      m_file = file;
    }

    @Override
    protected String getPath()
    {
      return m_file.toString();
    }

    @Override
    protected void delete()
              throws IOException
    {
      // File.delete reports failure, including a missing file, as false, which is turned into an
      // IOException so that close reports OXH0011.
      if (!m_file.delete())
        throw new IOException();
    }

    private final File m_file;
  }

  private static final class DeletePath extends DeleteResource
  {
    public DeletePath(FileSystem fs, Path path, XQueryLogger logger)
    {
      super(logger);
      m_fs    = fs;
      m_path  = path;
    }

    @Override
    protected String getPath()
    {
      return m_path.toString();
    }

    @Override
    protected void delete()
              throws IOException
    {
      // The true flag deletes recursively, so a directory is removed with its contents.
      m_fs.delete(m_path, true);
    }

    private final FileSystem  m_fs;
    private final Path        m_path;
  }

  /**
   * Subclasses supply the path text and the delete action; close runs the delete at most once.
   */
  public static abstract class DeleteResource
           implements CloseableResource
  {
    protected DeleteResource(XQueryLogger logger)
    {
      m_logger  = logger;
      m_open    = true;
    }

    protected abstract String getPath();

    protected abstract void delete() throws IOException;

    public void close() throws XQueryException
    {
      boolean open;

      // m_open is read and cleared under the lock, so only one of several or concurrent close
      // calls sees true; the delete itself runs outside the lock.
      synchronized (this)
      {
        open      = m_open;
        m_open    = false;
      }
      if (open)
      {
        if (m_logger.isDebugEnabled())
        {
          m_logger.debug(OXHMessages.get(16,
                                         getPath()));
        }

        try
        {
          delete();
        }
        catch (IOException e)
        {
          // The resource is already marked closed, so a later close does not retry the failed
          // delete.
          throw OXHException.OXH0011.create(e, getPath());
        }
      }
    }

    private final XQueryLogger  m_logger;
    private boolean             m_open;
  }
}
