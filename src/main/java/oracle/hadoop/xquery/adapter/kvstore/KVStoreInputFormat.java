/*
 * Supplies Hadoop record readers for scanning a KV store, picking the reader class by the version
 * of the KV client library. createRecordReader resolves a no-argument constructor once, caches it
 * in a static field, and then creates and initializes a new reader for each split. For KV 3.1 and
 * later the reader is loaded from the KV library's own Hadoop package, while older versions use
 * the adapter's version 2 reader. If the newer reader fails to link, the error names the jar that
 * holds the KV Hadoop classes.
 */
package oracle.hadoop.xquery.adapter.kvstore;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.exceptions.OXHInternalException;
import oracle.hadoop.xquery.util.OXHLogger;
import oracle.kv.KVVersion;
import oracle.kv.Key;
import oracle.kv.Value;
import oracle.kv.hadoop.KVInputFormatBase;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.xdbc.util.XQueryLogger;

import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * InputFormat for reading records from a KV Store.
 */
public final class KVStoreInputFormat extends KVInputFormatBase<Key, Value> {
  //--------------------------------------------------------------------------
  // Master fields
  //--------------------------------------------------------------------------

  private static final String OXH_KV_READER_CLASS_NAME = "OXHKVStoreRecordReader";

  /**
   * Filled lazily with the chosen reader's constructor. It is volatile so that a constructor
   * stored by one thread is seen by others; concurrent first calls may each perform the lookup and
   * store its result.
   */
  private static volatile Constructor KV_READER_CONSTR;

  //--------------------------------------------------------------------------
  // KVInputFormatBase override
  //--------------------------------------------------------------------------

  @Override
  public RecordReader<Key, Value> createRecordReader(InputSplit split, TaskAttemptContext context)
      throws IOException, InterruptedException {
    Constructor constr = KV_READER_CONSTR;
    if (constr == null) {
      try {
        KV_READER_CONSTR = constr = getRecordReaderConstructor();
      } catch (XQueryException e) {
        throw new IOException(e);
      }
    }

    RecordReader reader;
    try {
      // Reflection failures, including exceptions thrown inside the reader's constructor, surface
      // as IOException because that is what the Hadoop signature allows.
      reader = (RecordReader) constr.newInstance();
    } catch (Exception e) {
      throw new IOException(e);
    }

    // Each reader is initialized with its split here, so callers receive a reader that is ready to
    // read.
    reader.initialize(split, context);
    return reader;
  }

  //--------------------------------------------------------------------------
  // Private methods
  //--------------------------------------------------------------------------

  private static Constructor getRecordReaderConstructor() throws XQueryException {
    KVVersion version = KVVersion.CURRENT_VERSION;
    // Example: a 3.0 client has major 3 and minor 0, which gives false; 3.1 and 4.x give true.
    boolean tryT3C = version.getMajor() > 3 || (version.getMajor() == 3 && version.getMinor() >= 1);

    String className;
    if (tryT3C) {
      String pkg = KVInputFormatBase.class.getPackage().getName();
      // This builds a name in the package of KVInputFormatBase, for example
      // oracle.kv.hadoop.OXHKVStoreRecordReader3c.
      className = pkg + '.' + OXH_KV_READER_CLASS_NAME + "3c";
    } else {
      // KV versions before 3.1 use the adapter's version 2 record reader
      className = OXHDataFormat.KV.getClassName(OXH_KV_READER_CLASS_NAME + '2');
    }

    try {
      // Loading with initialization can raise a LinkageError when the reader's dependencies do not
      // match the KV library on the class path.
      return Class.forName(className, true, KVStoreInputFormat.class.getClassLoader())
          .getConstructor();
    } catch (LinkageError e) {
      XQueryLogger logger = OXHLogger.DEFAULT;
      if (logger.isDebugEnabled()) {
        logger.debug(e.toString() + ", KV=" + version, e);
      }
      // Only the newer reader gets the user-facing error with the jar location; for the older
      // reader the LinkageError propagates unchanged.
      if (tryT3C) {
        File file = findJarFile(KVInputFormatBase.class);
        throw OXHException.KVST0028.create(
            new Object[] { (file != null) ? '(' + file.toString() + ')' : "" });
      }
      throw e;
    } catch (ClassNotFoundException e) {
      // A missing class or a missing no-argument constructor is reported as an internal error, not
      // as a configuration error.
      throw new OXHInternalException(e);
    } catch (NoSuchMethodException e) {
      throw new OXHInternalException(e);
    }
  }

  /**
   * Returns the file behind the class's code source, or null when there is no code source, no
   * location, or a location that cannot become a file, such as a non-file URL that makes File(URI)
   * throw IllegalArgumentException.
   */
  private static File findJarFile(Class<KVInputFormatBase> clazz) {
    CodeSource src = clazz.getProtectionDomain().getCodeSource();
    if (src == null) {
      return null;
    }

    URL location = src.getLocation();
    if (location == null) {
      return null;
    }

    try {
      return new File(location.toURI());
    } catch (URISyntaxException e) {
      return null;
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
