package oracle.hadoop.xquery.runtime;

import java.io.IOException;

import oracle.xml.xquery.adapter.beabinxml.TokenByteWriter;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.runtime.tuple.DeflateTuples;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.ItemIterator;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.io.NullWritable;

/**
 * Writer for the output of a job that feeds another job: every item of the return sequence
 * becomes one record, with a NullWritable key and the item's tokens as the value, so that the
 * consuming mapper binds one item per record.
 */
final class MRExpressionWriter extends MRIntermediateWriter {
  private final ItemIterator m_ii = new ItemIterator();

  MRExpressionWriter(MRWorkerContext<?, ?, ?, ?> mrContext, Context context,
      Context staticContext, TokenIterator returnIter) {
    // Tuples are streamed, so that they can be written as tokens.
    super(mrContext, context, staticContext, DeflateTuples.wrap(returnIter));
  }

  @Override
  void writeReturn() throws XQueryException, IOException, InterruptedException {
    m_returnIter.open();
    while (m_returnIter.hasNext()) {
      m_ii.bind(m_returnIter);
      m_ii.open();

      TokenByteWriter tbw = getValueWriter();
      while (m_ii.hasNext()) {
        tbw.writeToken(m_ii.next());
      }
      m_ii.close();

      writeTaskOutput(NullWritable.get(), createValueWritable());
    }
    m_returnIter.close();
  }
}
