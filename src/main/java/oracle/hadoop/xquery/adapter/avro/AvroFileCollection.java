/*
 * Reads Avro files as an XQuery collection. The operator builds a Hadoop input source over the
 * given paths that uses OXHAvroKeyInputFormat, and each record's key is converted by AvroToTokens
 * into tokens, using the schema carried with that key. The deserializer factory ties the operator
 * to its parameters, signature, implementation class and deserializer. When the parameters name an
 * Avro schema, configure() parses it and sets it as the job's input key schema.
 */
package oracle.hadoop.xquery.adapter.avro;

import java.io.IOException;
import java.util.List;

import oracle.hadoop.xquery.adapter.OXHCollection;
import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHFileCollection;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.operators.OXHImplementationDetails;
import oracle.hadoop.xquery.operators.OXHOperatorKind;
import oracle.hadoop.xquery.runtime.MRJob;
import oracle.hadoop.xquery.runtime.MRJobConfigurator;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.avro.Schema;
import org.apache.avro.mapreduce.AvroJob;
import org.apache.hadoop.fs.Path;

/**
 * Parse Avro files into XQuery documents.
 * 
 * Input: xs:string*
 * 
 * Output: element(*)*
 */
public class AvroFileCollection extends OXHFileCollection {

  public AvroFileCollection(Context context, Context staticContext,
      TokenIterator[] inputs) {
    super(context, staticContext, inputs);
  }

  @Override
  protected MRJobConfigurator.MRInputSource createInputConfiguration(
      Path[] paths) throws XQueryException {
    return new AvroFileInputSource(paths);
  }

  public static final class AvroFileDeserializerFactory implements
      OXHDataFormat.DeserializerFactory {

    @Override
    public OXHParameters createParameters() {
      // Parameters are created as the COLLECTION kind; AvroFileInputSource.configure later casts
      // the operator's parameters back to AvroFileParameters.
      return new AvroFileParameters(OXHOperatorKind.COLLECTION);
    }

    @Override
    public List<Signature> getOperatorSignature(
        OXHParameters parameters, Operator operator) {
      return SIGNATURE_STRING_STAR_ELEMENT_TYPED_STAR;
    }

    @Override
    public Class<? extends TokenIterator> getOperatorImplClass(
        OXHParameters parameters) {
      return AvroFileCollection.class;
    }

    @Override
    public OXHDataFormat.Deserializer createDeserializer(
        OXHParameters parameters, Object record, Context context,
        Context staticContext) throws XQueryException {
      // A new deserializer is made on each call; it does not use the parameters or record
      // arguments.
      return new AvroAsDocumentDeserializer(context, staticContext);
    }

    @Override
    public boolean reportsProgress() {
      return true;
    }

  }

  /**
   * Convert each Avro datum into an element or document.
   */
  public static final class AvroAsDocumentDeserializer extends
      OXHCollection.AbstractDeserializer {

    public AvroAsDocumentDeserializer(final Context context,
        final Context staticContext) {
      super(context, staticContext);
    }

    @Override
    public void bind(final Object value, final Object key) throws IOException,
        XQueryException {
      // The key is the record produced by OXHAvroKeyInputFormat, which AvroFileInputSource
      // configures as the input format. The datum is converted using the schema carried with it.
      OXHAvroKeyInputFormat.OXHAvroKey avroValue = (OXHAvroKeyInputFormat.OXHAvroKey) key;
      // The value argument is ignored because the datum travels in the key; the converted tokens
      // are bound as this record's result.
      bind(AvroToTokens.convert(avroValue.datum(),
          avroValue.schema(), null));
    }
  }

  public final class AvroFileInputSource extends
      OXHFileCollection.FileInputSource {

    public AvroFileInputSource(final Path[] paths) {
      // Registers OXHAvroKeyInputFormat, whose keys bind() later casts to OXHAvroKey.
      super(OXHAvroKeyInputFormat.class, paths);
    }

    @Override
    public void configure(MRJob job) throws XQueryException, IOException {
      super.configure(job);

      AvroFileParameters parameters = (AvroFileParameters) OXHImplementationDetails
          .get(m_operator).getParameters();

      String schema = parameters.getAvroSchema();
      // Without a schema parameter this method sets no input key schema. A malformed schema string
      // makes Schema.Parser throw before the job is changed.
      if (schema != null) {
        Schema avroSchema = new Schema.Parser().parse(schema);
        AvroJob.setInputKeySchema(job.getHadoopJob(), avroSchema);
      }
    }
  }

}
