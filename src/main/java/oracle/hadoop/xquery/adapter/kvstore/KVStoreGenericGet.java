/*
 * Base iterator that runs a NoSQL Database request on the first fetch and then streams tokens from
 * the returned deserializer until it is exhausted. A three-state machine (init, next, done) drives
 * fetchNext. Subclasses supply execute and may call getKVStore, whose handle is registered with
 * the context's resource closer. The store handle and the deserializer are released as soon as
 * results end, on an XQueryException, or in deinit. The nested factory passes the per-API iterator
 * class names and signature lists to KVStoreDeserializerFactory.
 */
package oracle.hadoop.xquery.adapter.kvstore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHDataFormat.Deserializer;
import oracle.hadoop.xquery.adapter.OXHGet;
import oracle.hadoop.xquery.adapter.kvstore.KVStoreParameters.KVStoreAPI;
import oracle.kv.KVStore;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.util.CollectionTools;
import oracle.xml.xquery.util.Pair;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/**
 * OXHGet for Oracle NoSQL Database
 */
public abstract class KVStoreGenericGet
  extends OXHGet
{
  /**
   * States for fetchNext: ST_INIT until execute runs, ST_NEXT while tokens are streamed, and
   * ST_DONE after the end.
   */
  private static final int ST_INIT = 0;
  private static final int ST_NEXT = 1;
  private static final int ST_DONE = 2;

  private int m_state;
  private KVStoreContext.KVStoreHandle m_kvStoreHandle;

  protected Deserializer m_deserializer;

  public KVStoreGenericGet(
    Context context, Context staticContext, TokenIterator[] subIters)
  {
    super(context, staticContext, subIters);
  }

  @Override
  protected void
  init()
    throws XQueryException
  {
    super.init();
    // Resetting here lets the iterator be reopened, which runs execute again on the next fetch.
    m_state  = ST_INIT;
    m_kvStoreHandle = null;
    m_deserializer  = null;
  }

  @Override
  protected void
  deinit()
    throws XQueryException
  {
    super.deinit();
    closeDeserializer();
    closeKVStore();
  }

  protected Token
  fetchNext()
    throws XQueryException
  {
    try
    {
      switch(m_state)
      {
        // this is the first time next is called, execute statement
        case ST_INIT:
        {
          m_deserializer = execute();

          // A null deserializer means there are no results; the store is released at once, and
          // later calls return null.
          if(m_deserializer == null)
          {
            closeKVStore();
            m_state = ST_DONE;
            return null;
          }

          // The deserializer is opened once, before its first token is read.
          m_deserializer.open();
          m_state = ST_NEXT;
          break;
        }

        case ST_NEXT:
        {
          break;
        }

        case ST_DONE:
        {
          return null;
        }
        default:
          throw new IllegalStateException(String.valueOf(m_state));
      }

      Token t = m_deserializer.next();
      if(t == null)
      {
        // At the end of the results, the deserializer and the store are released right away rather
        // than waiting for deinit.
        m_state = ST_DONE;
        closeDeserializer();
        closeKVStore();
      }

      return t;
    }
    catch(XQueryException e)
    {
      // Only the store handle is released here; the deserializer is still closed later by deinit.
      closeKVStore();
      throw e;
    }
  }

   /**
    * Gets oracle.kv.KVStore created based on the parameters.
    *
    * @return the kvstore.
    * @throws XQueryException if an error occurs.
    */
    protected KVStore getKVStore()
    throws XQueryException
  {
    // The handle is fetched once per run and registered, so the resource closer can release it
    // even if iteration stops early.
    if(m_kvStoreHandle ==null)
    {
      m_kvStoreHandle = KVStoreContext.get(getOXHContext()).getKVStore();
      // register handle
      m_context.getResourceCloser().
        registerResource(m_kvStoreHandle);
    }

    return m_kvStoreHandle.get();

  }

  private void
  closeKVStore()
  {
    if(m_kvStoreHandle != null)
    {
      // Closing goes through the same resource closer that the handle was registered with, and the
      // field is cleared so a later call does nothing.
      m_context.getResourceCloser().
        closeResource(m_kvStoreHandle);
      m_kvStoreHandle = null;
    }
  }

  private void
  closeDeserializer()
    throws XQueryException
  {
    if(m_deserializer != null)
    {
      m_deserializer.close();
      m_deserializer = null;
    }
  }

  /**
   * Executes the request and returns a deserializer for its results,
   * or null if there are none.
   */
  protected abstract Deserializer
  execute()
    throws XQueryException;

  /**
   * Supplies the get iterators and their signatures to KVStoreDeserializerFactory.
   */
  public static final class KVStoreGetDeserializerFactory
    extends KVStoreDeserializerFactory
  {
    private static final Map<KVStoreAPI, String>
      OP_IMPLS =
        CollectionTools.unmodifiableMap(KVStoreAPI.class,
          Pair.of(
            KVStoreAPI.KV,
            OXHDataFormat.KV.getClassName("KVStoreGet")),
          Pair.of(
            KVStoreAPI.LOB,
            OXHDataFormat.KV.getClassName("KVStoreLobGet")),
          Pair.of(
            KVStoreAPI.TABLE,
            OXHDataFormat.KV.getClassName("KVStoreTableGet")));

    /**
     * Capacity is one more than the shared list, because the static block adds one extra
     * signature.
     */
    private static final List<Signature> SIGNATURES_TIKA =
      new ArrayList<Signature>(
        OXHGet.SIGNATURE_STRING_DOCUMENT_UNTYPED_ELEMENTS_QUES.size() + 1);

    /**
     * Table JSON text form: two string arguments, returning an optional string.
     */
    private final static List<Signature> SIGNATURES_TABLE_JSON_TEXT =
        Collections.singletonList(
            new Signature(
              CollectionTools.newList(XQueryType.STRING, XQueryType.STRING),
              XQueryType.STRING_QUES));

    static
    {
      SIGNATURES_TIKA.addAll(
        OXHGet.SIGNATURE_STRING_DOCUMENT_UNTYPED_ELEMENTS_QUES);

      // Extra Tika form, taking a string and an optional string and returning an optional untyped
      // document.
      SIGNATURES_TIKA.add(
        new Signature(
          CollectionTools.
          newList(XQueryType.STRING, XQueryType.STRING_QUES),
          XQueryType.UNTYPEDDOCUMENT_QUES));
    }

    public
    KVStoreGetDeserializerFactory()
    {
      // The arguments map in order to the iterator class names and then the XML, Avro XML, Tika,
      // keyed text, unkeyed text and table JSON text signatures.
      super(OP_IMPLS,
        OXHGet.SIGNATURE_STRING_DOCUMENT_UNTYPED_ELEMENT_QUES,
        OXHGet.SIGNATURE_STRING_ELEMENT_QUES,
        SIGNATURES_TIKA,
        OXHGet.SIGNATURE_STRING_TEXT_QUES,
        OXHGet.SIGNATURE_STRING_STRING_QUES,
        SIGNATURES_TABLE_JSON_TEXT);
    }
  }
}
