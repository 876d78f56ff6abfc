// Stand-in for the key/value store client (oracle.kv.avro): converts generic records to values of the AVRO
// format and back.
package oracle.kv.avro;

import oracle.kv.Value;

import org.apache.avro.generic.GenericRecord;

public interface GenericAvroBinding {

  /** Decodes a value written by toValue; IllegalArgumentException if its schema is not bound here. */
  GenericRecord toObject(Value value);

  /** Encodes a record; IllegalArgumentException if it does not fit a schema bound here. */
  Value toValue(GenericRecord record);
}
