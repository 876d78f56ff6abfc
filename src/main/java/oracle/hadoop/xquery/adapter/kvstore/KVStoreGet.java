/*
 * Looks up one key in the KV store and, when a value exists, hands it to a newly created
 * deserializer that turns it into query results. execute reads the key string from the first
 * sub-iterator and an optional content type from the second. It fetches the raw value through the
 * overridable get hook, then builds a deserializer from the operator's configured factory and
 * binds the value together with its key. Store and binding failures are rethrown as query errors
 * that carry the key string.
 */
package oracle.hadoop.xquery.adapter.kvstore;

import java.io.IOException;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.operators.OXHImplementationDetails;
import oracle.kv.KVStore;
import oracle.kv.Key;
import oracle.kv.ValueVersion;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.tokens.StringToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/**
 * Retrieves a single value from the KV store by key and binds it to a deserializer.
 */
public class KVStoreGet extends KVStoreGenericGet {
  //--------------------------------------------------------------------------
  // Constructor
  //--------------------------------------------------------------------------

  public KVStoreGet(Context context, Context staticContext, TokenIterator[] subIters) {
    super(context, staticContext, subIters);
  }

  //--------------------------------------------------------------------------
  // Overrides AbstractTokenIterator
  //--------------------------------------------------------------------------

  @Override
  protected OXHDataFormat.Deserializer execute() throws XQueryException {
    // The first argument is cast to a string token, so any other token type fails here with a
    // ClassCastException.
    String keyStr = ((StringToken) m_subIters[0].next()).getStringValue();
    Key key = parseKey(keyStr);

    // Content type is passed on to the deserializer
    String contentType = fetchContentType();

    KVStore store = getKVStore();
    Object value;
    try {
      // Runtime exceptions from the store call are wrapped with the key text, so the reported
      // error names the key that failed.
      value = get(store, key);
    } catch (RuntimeException e) {
      throw OXHException.KVST0012.create(m_sourceLoc, e, new Object[] { keyStr });
    }

    if (value == null) {
      // An absent key produces null and skips deserializer creation entirely.
      return null;
    }

    // Bind the value to a deserializer created directly via the factory.
    OXHImplementationDetails parameters = OXHImplementationDetails.get(m_operator);
    OXHDataFormat.DeserializerFactory factory =
        (OXHDataFormat.DeserializerFactory) parameters.getSerDeFactory();
    m_deserializer =
        factory.createDeserializer(parameters.getParameters(), contentType, m_context, m_staticContext);

    m_deserializer.setTokenFactory(getTokenFactory());

    try {
      m_deserializer.bind(value, key);
    } catch (IOException e) {
      throw OXHException.KVST0013.create(m_sourceLoc, e, new Object[] { keyStr });
    }

    return m_deserializer;
  }

  //--------------------------------------------------------------------------
  // Core methods
  //--------------------------------------------------------------------------

  protected Object get(KVStore store, Key key) {
    ValueVersion vv = store.get(key);
    return (vv != null) ? vv.getValue() : null;
  }

  /**
   * Returns null when only one argument was given or when the second argument yields no token.
   */
  private String fetchContentType() throws XQueryException {
    // Extract optional content type
    if (m_subIters.length > 1) {
      Token token = m_subIters[1].next();
      if (token != null) {
        return ((StringToken) token).getStringValue();
      }
    }

    return null;
  }

  private Key parseKey(String keyStr) throws XQueryException {
    try {
      return Key.fromString(keyStr);
    } catch (IllegalArgumentException e) {
      reportUserError(OXHException.KVST0001, e, new Object[] { keyStr });
      // Java requires this catch path to end in a return or throw, and the call above does not
      // guarantee that by its signature.
      throw new IllegalStateException();
    }
  }
}
