/*
 * Plugs JSON files into the collection framework: the collection only configures MapReduce input
 * so that every input path is read through FileStreamInputFormat, and the nested factory supplies
 * the parameter type, operator signature, implementation class and a deserializer. The
 * deserializer is itself a JSON token iterator, so once the framework binds a record's stream to
 * it, it yields the XML tokens for that record, decoding through a charset when one is configured.
 */
package oracle.hadoop.xquery.adapter.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;

import oracle.hadoop.xquery.adapter.OXHCollection;
import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHFileCollection;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.mapreduce.FileStreamInputFormat;
import oracle.hadoop.xquery.runtime.MRJobConfigurator;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.fs.Path;

public final class JSONFileCollection extends OXHFileCollection
{
  public JSONFileCollection(Context context, Context staticContext, TokenIterator[] subIters) {
    super(context, staticContext, subIters);
  }

  /**
   * Each given path becomes an input of one FileInputSource read with FileStreamInputFormat; no
   * JSON-specific input settings are added here.
   */
  @Override protected MRJobConfigurator.MRInputSource createInputConfiguration(Path[] inputs)
  throws XQueryException {
    return new FileInputSource<>(FileStreamInputFormat.class, inputs);
  }

  public static final class JSONFileDeserializerFactory
    implements OXHDataFormat.DeserializerFactory
  {
    @Override public OXHParameters createParameters() {
      return new JSONFileParameters();
    }

    @Override
    public List<Signature> getOperatorSignature(OXHParameters params, Operator oper)
    throws XQueryException {
      // The same signature list is returned for any parameters and operator; neither argument is
      // looked at.
      return SIGNATURE_STRING_STAR_ELEMENT_TYPED_STAR;
    }

    @Override public Class<? extends TokenIterator> getOperatorImplClass(OXHParameters params) {
      return JSONFileCollection.class;
    }

    @Override public boolean reportsProgress() { return false; }

    @Override
    public OXHDataFormat.Deserializer createDeserializer(
      OXHParameters    params,
      Object             record,
      Context             context,
      Context             staticContext)
    throws XQueryException {
      // getEncodingIfSet is null when no encoding was configured, and the deserializer then hands
      // raw bytes to the parser instead of a Reader.
      Charset encoding =
        params.getSerializationParameters().getEncodingIfSet();
      return new JSONFileDeserializer(context, staticContext, encoding);
    } // createDeserializer
  } // JSONFileDeserializerFactory

  private static final class JSONFileDeserializer
    extends JSONTokenIterator implements OXHDataFormat.Deserializer
  {
    private final Charset m_encoding;

    private JSONFileDeserializer(Context context, Context staticContext, Charset encoding) {
      // With no sub-iterators, JSONTokenIterator builds its parser from the bound stream or reader
      // rather than from a string argument.
      super(context, staticContext, OXHCollection.TOKEN_ITERATOR_EMPTY_ARRAY);
      m_encoding = encoding;
    }

    @Override
    public void bind(Object data, Object key)
    throws IOException, XQueryException {
      // data must be an InputStream or the cast throws ClassCastException; key is
      // not used.
      final InputStream in = (InputStream) data;
      if (m_encoding == null) {
        bind(in);
      } else {
        bind(new InputStreamReader(in, m_encoding));
      }
    }
  } // JSONFileDeserializer
} // JSONFileCollection
