package oracle.hadoop.xquery.adapter.kvstore;

import java.io.IOException;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.operators.OXHImplementationDetails;
import oracle.kv.table.PrimaryKey;
import oracle.kv.table.Row;
import oracle.kv.table.Table;
import oracle.kv.table.TableAPI;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.tokens.StringToken;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/**
 * Gets a single row from a table in Oracle NoSQL Database by its primary key.
 * The first parameter is the table name, the second the primary key as JSON.
 * Returns null if no row with that key exists.
 */
public final class KVStoreTableGet extends KVStoreGenericGet {

  public KVStoreTableGet(
             Context context, Context staticContext, TokenIterator []subIters) {
    super(context, staticContext, subIters);
  }

  @Override
  protected OXHDataFormat.Deserializer execute() throws XQueryException {
    // Both arguments must be string tokens. Any other token type fails here with a
    // ClassCastException.
    String tblName = ((StringToken) m_subIters[0].next()).getStringValue();
    String jsonKey = ((StringToken) m_subIters[1].next()).getStringValue();

    TableAPI api = getKVStore().getTableAPI();

    // Look for the table
    Table t = api.getTable(tblName);
    // An unknown table is reported as KVST0022 here rather than failing later on a null table.
    if (t == null) {
      throw OXHException.KVST0022.create(m_sourceLoc, tblName);
    }

    // Key of the record
    PrimaryKey key;
    try {
      // Any runtime failure while parsing the JSON key becomes KVST0023, which carries the key
      // text.
      key = t.createPrimaryKeyFromJson(jsonKey, false);
    }
    catch (RuntimeException e) {
      throw OXHException.KVST0023.create(m_sourceLoc, e, jsonKey);
    }

    Row row;
    // Read the record
    try {
      // Store failures during the read are reported as KVST0012 with the JSON key.
      row = api.get(key, null/*ReadOptions*/);
    }
    catch (RuntimeException e) {
      throw OXHException.KVST0012.create(m_sourceLoc, e, jsonKey);
    }

    // Value was not found
    if (row == null)
      return null;

    // Return deserializer
    OXHImplementationDetails details = OXHImplementationDetails.get(m_operator);
    OXHDataFormat.DeserializerFactory factory =
          (OXHDataFormat.DeserializerFactory) details.getSerDeFactory();
    // A new deserializer is created and kept in m_deserializer on each call that finds a row.
    m_deserializer = factory.createDeserializer
                           (details.getParameters(), null, m_context, m_staticContext);

    // The token factory is set before bind. Keep this order.
    m_deserializer.setTokenFactory(getTokenFactory());

    // The row goes first and the key second. KVStoreTableJsonTextDeserializer casts its first
    // argument to Row.
    try {
      // Bind a KVStore row to the deserializer
      m_deserializer.bind(row, key);
    }
    catch (IOException e) {
      throw OXHException.KVST0013.create(m_sourceLoc, e, jsonKey);
    }

    return m_deserializer;
  }

}
