/*
 * Reads the query's return token stream as a series of put blocks, each opened by a begin-put
 * token and closed by an end-put token, and sends each block's items to a serializer chosen by the
 * put's update type. Serializers are created on first use, once per operator, and cached for the
 * rest of the task. When a serializer factory needs a Hadoop record writer, one is built from a
 * job configured for that output, and its closing is registered with the worker context. One item
 * iterator is shared by every serializer and is rebound to the return stream before each put.
 */
package oracle.hadoop.xquery.runtime;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHFileParameters;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.operators.OXHImplementationDetails;
import oracle.hadoop.xquery.util.HadoopCloseable;
import oracle.hadoop.xquery.util.HadoopCompatibility;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.tokens.xquf.BeginPutToken;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.ItemIterator;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Writer that serializes the query results to the configured outputs.
 * 
 */
public final class MRQueryWriter extends MRWriter {
  /**
   * Handed to every serializer when it is created; writeReturn rebinds it to the return stream
   * before each put, so a serializer always reads the current put's items through it.
   */
  private final ItemIterator m_ii = new ItemIterator();
  /**
   * Keyed by operator, so a second put for the same operator reuses the serializer and its record
   * writer instead of opening another output.
   */
  private final Map<Operator, OXHDataFormat.Serializer> m_serializers;

  public MRQueryWriter(MRWorkerContext<?, ?, ?, ?> ctx, Context dync, Context stac,
      TokenIterator returnIter) {
    super(ctx, dync, stac, returnIter);
    m_serializers = new HashMap<Operator, OXHDataFormat.Serializer>();
  }

  public void writeReturn() throws XQueryException, IOException, InterruptedException {
    Token token;
    m_returnIter.open();
    while ((token = m_returnIter.next()) != null) {
      // Every token read at the top of the loop must be a begin-put; any other kind fails this
      // cast with ClassCastException.
      BeginPutToken btok = (BeginPutToken) token;
      // Bound before applyPut so the serializer reads exactly the items that follow the begin-put
      // token.
      m_ii.bind(m_returnIter);
      applyPut(btok);
      // Drains any items the serializer left unread, so that the next token read is the one
      // closing this put.
      m_ii.exhaust();

      token = m_returnIter.next();
      // each put must be closed by its end token
      if (token.getKind() != Token.Kind.END_PUT) throw new IllegalStateException(Token.Kind.toString(token.getKind()));
    }
    m_returnIter.close();
  }

  private void applyPut(BeginPutToken btok) throws XQueryException, IOException,
      InterruptedException {
    String uri = btok.getURI();
    OXHImplementationDetails impl = OXHImplementationDetails.get(btok.getUpdateType());
    // An update type with no registered implementation fails with the put's URI as the message.
    if (impl == null) throw new IllegalStateException(uri);

    Operator op = impl.getOperator();
    OXHDataFormat.Serializer serializer = m_serializers.get(op);
    if (serializer == null) {
      OXHParameters params = impl.getParameters();
      try {
        OXHDataFormat.SerializerFactory sff = (OXHDataFormat.SerializerFactory) impl.getSerDeFactory();
        RecordWriter writer = createRecordWriter(impl, sff, params);
        serializer = sff.createSerializer(params, m_ii, writer, m_mrContext, m_staticContext);
      } catch (XQueryException e) {
        // Creation failures are rethrown wrapped in UnskipableException rather than as the raw
        // XQueryException.
        throw new MRWorkerIterator.UnskipableException(e);
      }
      // Cached only after creation succeeded, so a failed attempt leaves no entry and a later put
      // tries again.
      m_serializers.put(op, serializer);
    }
    serializer.serialize(uri);
  }

  @SuppressWarnings("unchecked")
  private RecordWriter<?, ?> createRecordWriter(final OXHImplementationDetails impl,
      OXHDataFormat.SerializerFactory sff, OXHParameters params) throws IOException, InterruptedException,
      XQueryException {
    // Factories that write without a record writer get null, which is then passed on to
    // createSerializer.
    if (!sff.usesRecordWriter(params)) return null;
    String oid = impl.getOperatorId();
    String outputName = m_mrContext.getOutputOperatorMap().get(oid);
    // Falls back to the output name in the parameters, which requires them to be
    // OXHFileParameters.
    if (outputName == null) outputName = ((OXHFileParameters) params).getOutputName();

    TaskAttemptContext tac = m_mrContext.getTaskContext();
    // configureOutputJob applies its output settings to this Job; a task attempt context is then
    // rebuilt from the job's configuration with the task's attempt id, so the output format class
    // is read from the configured settings.
    Job job = new Job(tac.getConfiguration());
    sff.configureOutputJob(params, outputName, job);

    try {
      tac = HadoopCompatibility.makeTaskAttemptContext(job.getConfiguration(), tac.getTaskAttemptID());
    } catch (Exception e) {
      throw OXHException.OXH0013.create(e);
    }

    // JobContext.getOutputFormatClass
    Class<?> ofClass;
    try {
      ofClass = tac.getOutputFormatClass();
    } catch (ClassNotFoundException e) {
      throw OXHException.OXH0013.create(e);
    }
    // ReflectionUtils instantiates the format with the configuration, so a Configurable format
    // also receives its settings.
    OutputFormat outputFormat = (OutputFormat) ReflectionUtils.newInstance(ofClass, tac
        .getConfiguration());
    final RecordWriter writer = outputFormat.getRecordWriter(tac);
    final TaskAttemptContext outputContext = tac;
    // The writer must be closed with the same context it was opened with, so both are captured for
    // the worker context to close.
    m_mrContext.addCloseable(new HadoopCloseable() {
      public void close() throws IOException, InterruptedException {
        writer.close(outputContext);
      }
    });

    return writer;
  }
}
