/*
 * Acts as the data-format factory for internal operations and chooses the behavior from the method
 * id in InternalOpParameters. It supplies the signatures the compiler checks, the operator class,
 * the worker-side serializer, whether a record writer is needed, the commit kind, the Hadoop
 * output setup and the master-side commit step. increment-counter writes no records: it only
 * updates task counters, uses a null output format and has commit kind NONE. println and
 * println-xml write text records, which a commit step later prints from the output paths. Every
 * switch throws IllegalArgumentException for an id it does not handle.
 */
package oracle.hadoop.xquery.adapter.internal;

import java.util.Collections;
import java.util.List;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.adapter.OXHPut;
import oracle.hadoop.xquery.runtime.MRJobConfigurator;
import oracle.hadoop.xquery.runtime.MRMasterContext;
import oracle.hadoop.xquery.runtime.MRWorkerContext;
import oracle.hadoop.xquery.runtime.OXHRunnable;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public final class InternalOpSerializerFactory implements
  OXHDataFormat.CommitInternalSerializerFactory
{
  public InternalOpSerializerFactory()
  {
  }

  @Override
  public OXHParameters createParameters()
  {
    return (new InternalOpParameters());
  }

  @Override
  public OXHDataFormat.Serializer createSerializer(OXHParameters parameters,
                                                   TokenIterator valueIter,
                                                   RecordWriter recordWriter,
                                                   MRWorkerContext mrContext,
                                                   Context context)
    throws XQueryException
  {
    // The cast assumes the parameters came from createParameters of this factory.
    InternalOpParameters p = (InternalOpParameters) parameters;
    OXHDataFormat.Serializer ser;
    switch(p.getMethodId())
    {
    case InternalOpParameters.INCREMENT_COUNTER_ID:
      ser = new IncrementCounterPut.IncrementCounterSerializer(valueIter,
                                                               mrContext);
      break;
    case InternalOpParameters.PRINTLN_ID:
      // println writes atomic values as text, matching its atomic signature; println-xml uses the
      // general text serializer, matching its item signature.
      ser = new OXHPut.AtomicTextSerializer(valueIter, recordWriter);
      break;
    case InternalOpParameters.PRINTLN_XML_ID:
      ser = new OXHPut.TextSerializer(valueIter, recordWriter, null);
      break;
    default:
      throw new IllegalArgumentException(String.valueOf(p.getMethodId()));
    }
    return (ser);
  }

  @Override
  public List<Signature> getOperatorSignature(OXHParameters parameters,
                                              Operator operator)
    throws XQueryException
  {
    InternalOpParameters p = (InternalOpParameters) parameters;
    List<Signature> signatures;
    switch(p.getMethodId())
    {
    case InternalOpParameters.INCREMENT_COUNTER_ID:
      // Arity 2 relies on IncrementCounterPut supplying an amount of 1, and arity 3 takes an
      // explicit integer. Any other arity gets an empty list, leaving no signature to match.
      switch(operator.getArity())
      {
      case 2:
        signatures = OXHPut.SIGNATURE_STRING_STRING;
        break;
      case 3:
        signatures = IncrementCounterPut.SIGNATURE_STRING_STRING_INTEGER;
        break;
      default:
        signatures = Collections.emptyList();
        break;
      }
      break;
    case InternalOpParameters.PRINTLN_ID:
      // These signatures must stay consistent with the serializers chosen in createSerializer for
      // the same ids.
      signatures = OXHPut.SIGNATURE_ATOMIC_QUES;
      break;
    case InternalOpParameters.PRINTLN_XML_ID:
      signatures = OXHPut.SIGNATURE_ITEM_QUES;
      break;
    default:
      throw new IllegalArgumentException(String.valueOf(p.getMethodId()));
    }
    return (signatures);
  }

  @Override
  public Class<? extends TokenIterator> getOperatorImplClass(OXHParameters p)
  {
    InternalOpParameters internalOpParams = (InternalOpParameters) p;
    Class<? extends TokenIterator> implClass;
    switch(internalOpParams.getMethodId())
    {
    case InternalOpParameters.INCREMENT_COUNTER_ID:
      implClass = IncrementCounterPut.class;
      break;
    case InternalOpParameters.PRINTLN_ID:
    case InternalOpParameters.PRINTLN_XML_ID:
      // Both print methods share one operator class; they differ only in the serializer picked for
      // their id.
      implClass = PrintlnPut.class;
      break;
    default:
      throw new IllegalArgumentException(
        String.valueOf(internalOpParams.getMethodId()));
    }
    return (implClass);
  }

  @Override
  public boolean usesRecordWriter(OXHParameters p)
  {
    InternalOpParameters ip = (InternalOpParameters) p;
    boolean usesRecordWriter;
    switch(ip.getMethodId())
    {
    case InternalOpParameters.INCREMENT_COUNTER_ID:
      // A counter update emits no records, so no writer has to be opened for it.
      usesRecordWriter = false;
      break;
    case InternalOpParameters.PRINTLN_ID:
    case InternalOpParameters.PRINTLN_XML_ID:
      usesRecordWriter = true;
      break;
    default:
      throw new IllegalArgumentException(String.valueOf(ip.getMethodId()));
    }
    return (usesRecordWriter);
  }

  @Override
  public OXHDataFormat.CommitKind getCommitKind(OXHParameters p)
  {
    InternalOpParameters ip = (InternalOpParameters) p;
    OXHDataFormat.CommitKind commitKind;
    switch(ip.getMethodId())
    {
    case InternalOpParameters.INCREMENT_COUNTER_ID:
      // Counters need no commit step, while the print methods use INTERNAL and get the runnable
      // created in createCommitRunnable.
      commitKind = OXHDataFormat.CommitKind.NONE;
      break;
    case InternalOpParameters.PRINTLN_ID:
    case InternalOpParameters.PRINTLN_XML_ID:
      commitKind = OXHDataFormat.CommitKind.INTERNAL;
      break;
    default:
      throw new IllegalArgumentException(String.valueOf(ip.getMethodId()));
    }
    return (commitKind);
  }

  @Override
  public OXHRunnable createCommitRunnable(OXHParameters parameters,
                                          Path outputPath, Path [] inputPaths,
                                          MRMasterContext mrContext,
                                          Context context,
                                          XQuerySourceLocation sourceLoc)
  {
    InternalOpParameters p = (InternalOpParameters) parameters;
    OXHRunnable commitRunnable;
    switch(p.getMethodId())
    {
    case InternalOpParameters.PRINTLN_ID:
    case InternalOpParameters.PRINTLN_XML_ID:
      commitRunnable =
        new PrintlnPut.PrintlnCommit(inputPaths, mrContext, context, sourceLoc);
      break;
    // increment-counter reports commit kind NONE, so asking it for a commit runnable is treated as
    // an invalid id.
    case InternalOpParameters.INCREMENT_COUNTER_ID:
    default:
      throw new IllegalArgumentException(String.valueOf(p.getMethodId()));
    }
    return (commitRunnable);
  }

  @Override
  public void configureOutputJob(OXHParameters parameters, String outputName,
                                 Job job)
  {
    InternalOpParameters p = (InternalOpParameters) parameters;

    switch(p.getMethodId())
    {
    case InternalOpParameters.INCREMENT_COUNTER_ID:
      // With NullOutputFormat and NullWritable keys and values, the counter job produces no output
      // files.
      job.setOutputFormatClass(NullOutputFormat.class);
      job.setOutputKeyClass(NullWritable.class);
      job.setOutputValueClass(NullWritable.class);
      break;

    case InternalOpParameters.PRINTLN_ID:
    case InternalOpParameters.PRINTLN_XML_ID:
      // The keys are NullWritable, so TextOutputFormat writes only the value text of each record
      // as a line; the output name is passed on for the job's files.
      job.setOutputFormatClass(TextOutputFormat.class);
      job.setOutputKeyClass(NullWritable.class);
      job.setOutputValueClass(Text.class);
      MRJobConfigurator.OXHFileOutputFormat.public_setOutputName(job,
                                                                 outputName);
      break;

    default:
      throw new IllegalArgumentException(String.valueOf(p.getMethodId()));
    }
  }
}
