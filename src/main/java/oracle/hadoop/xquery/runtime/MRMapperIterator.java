/*
 * Drives a map task's input into an XQuery plan by reading the task's key/value pairs and binding
 * each one to a variable binder. `open` selects one binder and one return iterator by index, so it
 * must run before `nextValue`, `bindKeyValue` and `endBinding`, which use the map context and
 * binder it stores. With several input groups, the index is the group of the split's parent
 * directory. `bindKeyValue` deserializes the current pair into the binder and opens it, and
 * `endBinding` closes it. `codeGenInput` builds the deserializer for the job's source format; its
 * default decodes binary-encoded XDM from `BytesWritable` values.
 */
package oracle.hadoop.xquery.runtime;

import java.io.IOException;
import java.io.InputStream;

import oracle.hadoop.xquery.adapter.OXHCollection;
import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.iterators.TokenCreatingIterator;
import oracle.xml.xquery.runtime.core.RTVariableBinder;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.streams.Materializer;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.MapContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * Lowest level iterator that reads the key/value pairs of the map task
 * and binds them to the variable binder of the input group the split
 * belongs to.
 */
@SuppressWarnings("unchecked")
public final class MRMapperIterator extends MRWorkerIterator
{
  /**
   * One binder per input group, indexed by the group number from the configuration; `clone` allows
   * null entries.
   */
  private final RTVariableBinder[] m_binders;
  /**
   * Parallel to `m_binders`: the return iterator at index i belongs to the binder at index i.
   */
  private final TokenIterator[] m_returnIters;

  // ---------------------------
  private MapContext m_mapContext;
  /**
   * Set in `open` for this task's split; when it is null, `bindKeyValue` and `endBinding` do
   * nothing.
   */
  private RTVariableBinder m_binder;
  /**
   * May be null, and then the binder is opened without the current key/value being passed to it.
   */
  private OXHDataFormat.Deserializer m_binderDeserializer;

  public MRMapperIterator( Context taskContext,
                           Context staticContext,
                           RTVariableBinder[] binders,
                           TokenIterator[] returnIters )
  {
    super(taskContext, staticContext);
    m_binders = binders;
    m_returnIters = returnIters;
  }

  public void open()
    throws XQueryException
  {
    MRWorkerContext workerContext = MRWorkerContext.get(m_context);

    m_mapContext = (MapContext)workerContext.getTaskContext();

    int groupIdx = 0;
    // With one group, index 0 is used without looking at the split, which also avoids the
    // `FileSplit` cast; with more groups, the split must be a `FileSplit`.
    if ( m_binders.length > 1 )
    {
      // The group is keyed by directory, e.g. a split of /in/a/part-0 is looked up as /in/a.
      Path path = ( (FileSplit)m_mapContext.getInputSplit() ).getPath();

      groupIdx = workerContext.getConfiguration().getInputGroup( path.getParent() );
    }

    m_binder = m_binders[ groupIdx ];
    m_binderDeserializer = getDeserializer(m_binder);
    setReturn( m_returnIters[groupIdx] );

    // Runs after `setReturn`, so the parent opens with the chosen group's return iterator already
    // in place.
    super.open();
  }

  protected boolean nextValue()
    throws IOException, InterruptedException
  {
    // Advances the task's record reader; false once the split is exhausted.
    return m_mapContext.nextKeyValue();
  }

  protected final void bindKeyValue()
    throws XQueryException,IOException, InterruptedException
  {
    if (m_binder == null) return;
    if ( m_binderDeserializer != null )
    {
      Object key = m_mapContext.getCurrentKey();
      Object val = m_mapContext.getCurrentValue();

      // Arguments go value first, then key.
      m_binderDeserializer.bind(val, key);
    }

    m_binder.open();

    // Each open of the binder must yield a binding; none at all means the iterator is in a broken
    // state, so it fails at once rather than continuing without bound variables.
    if ( ! m_binder.nextBinding() )
    {
      throw new IllegalStateException();
    }
  }

  protected void endBinding()
    throws XQueryException
  {
    // Closes the binding opened in `bindKeyValue`.
    if (m_binder != null) m_binder.close();
  }

  public final TokenIterator clone(CloningContext cc)
    throws CloneNotSupportedException
  {
    // Each binder is cloned separately through the same cloning context, and null slots stay null.
    RTVariableBinder[] binders = new RTVariableBinder[m_binders.length];

    for ( int i = 0, len = m_binders.length; i < len; i++ )
    {
      RTVariableBinder binder = m_binders[i];

      binders[i] = binder != null ? binder.clone(cc) : null;
    }

    // The return iterators come from the cloning context, so they are the clones it tracks for the
    // originals.
    TokenIterator[] returnIters = cc.getCloneFor(m_returnIters);

    MRMapperIterator clone =
      new MRMapperIterator(cc.getContext(), m_staticContext, binders, returnIters);

    clone.setTokenFactory(cc.getCloneFor(m_tokenFactory));
    clone.setFrom(this);

    return clone;
  }

  // -------------------------------------------

  /**
   * Creates an input data reader based on the source data format
   * of the worker context.
   *
   * @param context query dynamic context.
   * @param staticContext query static context.
   * @return XQuery iterator that reads data from the path contained in job's
   *         configuration.
   */
  public static OXHDataFormat.Deserializer codeGenInput( Context context,
                                                         Context staticContext )
    throws XQueryException
  {
    MRWorkerContext workerContext = MRWorkerContext.get(context);

    // With no source format configured, values are read as `BytesWritable` holding encoded XDM.
    if ( workerContext.getSourceFormat() == null )
    {
      return new BytesWritableAsXDMDeserializer( context, staticContext );
    }

    OXHDataFormat.DeserializerFactory factory = workerContext.getSourceDeserializerFactory();

    OXHDataFormat.Deserializer inputIterator =
      factory.createDeserializer( workerContext.getSourceParams(), null, context, staticContext );

    // Wraps the factory's deserializer when the factory does not report progress itself.
    if ( ! factory.reportsProgress() )
    {
      inputIterator = new MRProgressReportingIterator(context, staticContext, inputIterator);
    }

    return inputIterator;
  }

  // ----------------------------------------------

  /**
   * Converts binary input from the value of a key/value pair,
   * expected to contain an encoded binary stream with XDM nodes,
   * and feeds XDM nodes to the parser.
   */
  private final static class BytesWritableAsXDMDeserializer extends OXHCollection.AbstractDeserializer
  {
    private BytesWritableAsXDMDeserializer( Context context, Context staticContext)
    {
      super(context, staticContext);
    }

    public void bind( Object val, Object key )
      throws IOException,XQueryException
    {
      // Values must be `BytesWritable`; the key is not used.
      InputStream in = getInputSteam((BytesWritable)val);

      bind( deserializeXDM(in) );
    }

    private TokenCreatingIterator deserializeXDM( InputStream in )
      throws IOException,XQueryException
    {
      TokenCreatingIterator deser =
        Materializer.createTokenIterator( m_context, m_staticContext,
                                          m_tokenFactory, in, m_sourceLoc, false );

      deser.setTokenFactory(m_tokenFactory);

      return deser;
    }
  }
}
