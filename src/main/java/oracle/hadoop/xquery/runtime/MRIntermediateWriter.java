package oracle.hadoop.xquery.runtime;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import oracle.hadoop.xquery.util.ByteArrayOutputStream2;
import oracle.xml.xquery.adapter.beabinxml.TokenByteWriter;
import oracle.xml.xquery.adapter.beabinxml.util.AbstractBinaryStore;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Writable;

/**
 * Base class for writers whose output is read by another task: each value is a BytesWritable
 * holding tokens in the binary token format, which Materializer reads back.
 */
abstract class MRIntermediateWriter extends MRWriter {
  private final ByteArrayOutputStream2 m_valueBuffer = new ByteArrayOutputStream2(1024);
  private final DataOutputStream m_valueOut = new DataOutputStream(m_valueBuffer);
  private final AbstractBinaryStore<DataInput, DataOutput> m_valueStore =
      new TokenByteWriter.DataOutputBinaryStore();
  private final TokenByteWriter m_valueWriter = createBinaryWriter();
  /** Reused for every record; it shares nothing with the buffer once set. */
  private final BytesWritable m_valueWritable = new BytesWritable();
  /** True once getValueWriter was called for the current record. */
  private boolean m_hasValue;

  MRIntermediateWriter(MRWorkerContext<?, ?, ?, ?> mrContext, Context context,
      Context staticContext, TokenIterator returnIter) {
    super(mrContext, context, staticContext, returnIter);
  }

  /**
   * Starts a new value. The writer is reset with the buffer, so every value is decoded on its
   * own.
   */
  protected TokenByteWriter getValueWriter() throws XQueryException {
    m_valueBuffer.reset();
    m_valueStore.reset(null, m_valueOut);
    m_valueWriter.reset(m_valueStore);
    m_hasValue = true;
    return m_valueWriter;
  }

  /**
   * The bytes written since the last getValueWriter call; empty if it was not called for this
   * record.
   */
  protected Writable createValueWritable() throws IOException {
    m_valueOut.flush();
    if (m_hasValue) {
      m_valueWritable.set(m_valueBuffer.getBuffer(), 0, m_valueBuffer.getCount());
    } else {
      m_valueWritable.setSize(0);
    }
    m_hasValue = false;
    return m_valueWritable;
  }

  @SuppressWarnings("unchecked")
  protected void writeTaskOutput(Object key, Object value) throws IOException,
      InterruptedException {
    m_mrContext.getTaskContext().write(key, value);
  }

  static TokenByteWriter createBinaryWriter() {
    return new TokenByteWriter();
  }
}
