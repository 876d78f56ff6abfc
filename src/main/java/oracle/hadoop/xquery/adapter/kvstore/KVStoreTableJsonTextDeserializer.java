/*
 * Exposes a NoSQL table row as text by rendering it as JSON and binding that string to the generic
 * string deserializer.
 */
package oracle.hadoop.xquery.adapter.kvstore;

import java.io.IOException;

import oracle.hadoop.xquery.adapter.OXHCollection;
import oracle.kv.table.Row;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.xdbc.Context;

public final class KVStoreTableJsonTextDeserializer extends OXHCollection.GenericStringDeserializer {
  public KVStoreTableJsonTextDeserializer(Context context, Context staticContext) {
    super(context, staticContext);
  }

  @Override
  public void bind(Object value, Object key) throws IOException, XQueryException {
    // The key argument is ignored, and a value that is not a Row fails the cast.
    Row row = (Row)value;
    bindString(row.toJsonString(false));
  }
}
