/*
 * Turns a query call into an increment of a MapReduce task counter rather than written output. On
 * its first fetch, the put operator reads the group name, the counter name and an optional amount
 * from its argument iterators. It packs them into one three-item array tuple, and every later
 * fetch returns null. The nested serializer takes an iterator over that tuple, unpacks the three
 * items and adds the amount to the named counter through the worker's task context.
 */
package oracle.hadoop.xquery.adapter.internal;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHNoURIPut;
import oracle.hadoop.xquery.runtime.MRWorkerContext;
import oracle.xml.xquery.compiler.CompilerConstants;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.tokens.ArrayTupleToken;
import oracle.xml.xquery.tokens.BasicExtendedTokenFactory;
import oracle.xml.xquery.tokens.IntegerToken;
import oracle.xml.xquery.tokens.StringToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.util.CollectionTools;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/**
 * Implement the internal:increment-counter function
 */
public final class IncrementCounterPut extends OXHNoURIPut
{
  public IncrementCounterPut(Context context, Context staticContext,
                             TokenIterator[] subIters)
  {
    super(context, staticContext, subIters);
  }

  @Override
  public void init()
    throws XQueryException
  {
    super.init();
    // The array is allocated only on the first init and reused after that; its three slots hold
    // the group, the counter and the amount, in that order.
    if (m_tuple == null)
      m_tuple = new Token[3];
  }

  @Override
  protected Token fetchNextInputToken()
    throws XQueryException
  {
    // Only the first fetch while m_first is set builds the tuple; any later fetch returns null and
    // ends the stream, so each run yields a single tuple.
    if (m_first)
    {
      m_first = false;

      /* Group name, counter name and increment amount; the amount
       * defaults to 1 when the 2-argument form is used. */
      m_tuple[0] = m_subIters[0].next().materialize();
      m_tuple[1] = m_subIters[1].next().materialize();
      // Only the first item of each argument iterator is taken; with just two arguments, a call
      // such as ("g", "c") gives the tuple ("g", "c", 1).
      m_tuple[2] =
        m_subIters.length > 2 ?
        m_subIters[2].next().materialize() :
        CompilerConstants.INTEGER_1;

      return (BasicExtendedTokenFactory.INSTANCE.createArrayTuple(m_tuple));
    }
    else
    {
      return (null);
    }
  }

  public static class IncrementCounterSerializer
    implements OXHDataFormat.Serializer
  {
    public IncrementCounterSerializer(TokenIterator valueIter,
                                      MRWorkerContext mrContext)
    {
      m_valueIter = valueIter;
      m_mrContext = mrContext;
    }

    @Override
    public void serialize(String uri)
      throws IOException, InterruptedException, XQueryException
    {
      m_valueIter.open();
      // The casts assume the tuple built by fetchNextInputToken: strings at items 0 and 1 and an
      // integer at item 2, as the declared signatures require.
      ArrayTupleToken value = (ArrayTupleToken) m_valueIter.next();
      String groupName = ((StringToken) value.getItem(0)).getStringValue();
      String counterName = ((StringToken) value.getItem(1)).getStringValue();
      long incrementAmount = ((IntegerToken) value.getItem(2)).longValueExact();
      m_valueIter.close();

      // The group and counter names come straight from the query, and Hadoop's getCounter returns
      // the counter for that pair, creating it if needed.
      m_mrContext.getTaskContext().getCounter(groupName, counterName).
        increment(incrementAmount);
    }

    private final TokenIterator m_valueIter;
    private final MRWorkerContext m_mrContext;
  }

  private Token[] m_tuple;

  /**
   * Covers the three-argument form: two strings and an integer, returning the empty sequence; the
   * factory supplies a string-string signature for the two-argument form.
   */
  public static final List<Signature> SIGNATURE_STRING_STRING_INTEGER =
    Collections.singletonList
    (new Signature(CollectionTools.newList(XQueryType.STRING,
                                           XQueryType.STRING,
                                           XQueryType.INTEGER),
                   XQueryType.EMPTY_SEQ));
}
