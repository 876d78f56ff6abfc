/*
 * Drives a reduce task's iteration: each step advances the Hadoop ReduceContext to the next key
 * group and binds the key and the group's values to the query's key and value variable binders,
 * feeding each through its deserializer first. open must run before any other step, because it
 * fetches the reduce context from the worker context. nextValue, bindKeyValue and endBinding
 * override protected steps of MRWorkerIterator. The static codeGen factories supply the
 * deserializers: keys written by MRMap2ReduceWriter are read by AtomicTupleWritableDeserializer
 * and values by MRPartitionIterator.
 */
package oracle.hadoop.xquery.runtime;

import java.io.IOException;

import oracle.hadoop.xquery.adapter.OXHCollection;
import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.runtime.core.RTVariableBinder;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.mapreduce.ReduceContext;

/**
 * Iterator that represents a Reducer method.
 * 
 */
public final class MRReducerIterator extends MRWorkerIterator {
  /**
   * Null when the query has no key variable; every step then skips key binding.
   */
  private final RTVariableBinder m_kBinder;
  /**
   * Taken from the binder at construction and may be null, in which case the binder is opened
   * without feeding it a key.
   */
  private final OXHDataFormat.Deserializer m_kBinderDeserializer;
  private final RTVariableBinder m_vBinder;
  private final OXHDataFormat.Deserializer m_vBinderDeserializer;

  /**
   * Null until open runs.
   */
  private ReduceContext m_reduceContext;

  public MRReducerIterator(Context dync, Context stac, RTVariableBinder kBinder,
      RTVariableBinder vBinder, TokenIterator returnIter) {
    super(dync, stac);
    m_kBinder = kBinder;
    m_kBinderDeserializer = getDeserializer(m_kBinder);
    m_vBinder = vBinder;
    m_vBinderDeserializer = getDeserializer(m_vBinder);
    setReturn(returnIter);
  }

  @Override
  public void open() throws XQueryException {
    super.open();
    // The cast requires the task context to be a reduce context, as in reducer and combiner tasks.
    m_reduceContext = (ReduceContext) m_workerContext.getTaskContext();
  }

  @Override
  protected boolean nextValue() throws IOException, InterruptedException {
    // Returns false after the last key group, which ends the iteration.
    return m_reduceContext.nextKey();
  }

  @Override
  protected void bindKeyValue() throws XQueryException, IOException, InterruptedException {
    if (m_kBinder != null) {
      if (m_kBinderDeserializer != null) {
        // The current key is handed over without metadata; the deserializer turns it into the
        // items the binder then reads.
        m_kBinderDeserializer.bind(m_reduceContext.getCurrentKey(), null);
      }
      m_kBinder.open();
      // Each binder must produce a binding for every key group; none fails with
      // IllegalStateException.
      if (!m_kBinder.nextBinding()) throw new IllegalStateException();
    }
    if (m_vBinder != null) {
      if (m_vBinderDeserializer != null) {
        // The whole value group of the current key is passed as one iterable.
        m_vBinderDeserializer.bind(m_reduceContext.getValues(), null);
      }
      m_vBinder.open();
      if (!m_vBinder.nextBinding()) throw new IllegalStateException();
    }
  }

  @Override
  protected void endBinding() throws XQueryException {
    // Closes the binders opened by bindKeyValue so the next group can reopen them.
    if (m_kBinder != null) m_kBinder.close();
    if (m_vBinder != null) m_vBinder.close();
  }

  public final TokenIterator clone(CloningContext cloningContext) throws CloneNotSupportedException {
    // Binders are cloned through the cloning context; the constructor derives fresh deserializers
    // from the clones.
    RTVariableBinder kBinder = m_kBinder != null ? m_kBinder.clone(cloningContext) : null;
    RTVariableBinder vBinder = m_vBinder != null ? m_vBinder.clone(cloningContext) : null;
    TokenIterator returnClone = cloningContext.getCloneFor(getReturn());
    MRReducerIterator clone = new MRReducerIterator(cloningContext.getContext(), m_staticContext,
        kBinder, vBinder, returnClone);
    clone.setTokenFactory(cloningContext.getCloneFor(m_tokenFactory));
    clone.setFrom(this);
    return clone;
  }

  /**
   * Creates the deserializer for the key parameter of the reducer.
   */
  public static OXHDataFormat.Deserializer codeGenInputK(Context context, Context staticContext) throws XQueryException {
    return new AtomicTupleWritableDeserializer(context, staticContext);
  }

  /**
   * Creates the deserializer for the value parameter of the reducer.
   */
  public static OXHDataFormat.Deserializer codeGenInputV(Context context, Context staticContext) throws XQueryException {
    return new MRPartitionIterator(context, staticContext);
  }

  /**
   * Deserializer for the keys written by MRMap2ReduceWriter.
   * 
   */
  private static final class AtomicTupleWritableDeserializer extends
      OXHCollection.AbstractDeserializer {
    private AtomicTupleWritableDeserializer(Context context, Context staticContext) {
      super(context, staticContext);
    }

    @Override
    public void bind(Object writable, Object metaData) throws IOException, XQueryException {
      // The writable must be MRMap2ReduceWriter.KeyWritable; its data is bound as an item
      // iterator.
      bind(((MRMap2ReduceWriter.KeyWritable) writable).getData().iterator());
    }
  }
}
