// Stand-in for the key/value store client (oracle.kv.impl): the Avro catalog of a store, read from the
// *.avsc files of its avro/ directory (one schema per file, known by its full name). A value of the AVRO
// format holds the schema's full name (DataOutput.writeUTF) and then the record in Avro binary encoding;
// it is read back with the catalog's current schema of that name.
package oracle.kv.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import oracle.kv.FaultException;
import oracle.kv.Value;
import oracle.kv.avro.AvroCatalog;
import oracle.kv.avro.GenericAvroBinding;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;

public final class AvroCatalogImpl implements AvroCatalog {

  private final Map<String, Schema> schemas = new TreeMap<>();

  /**
   * In this stub the catalog is loaded once from the .avsc files in a directory; the real catalog
   * holds the schemas that were added to the store itself.
   */
  public AvroCatalogImpl(File dir) {
    File[] files = dir.listFiles((d, name) -> name.endsWith(".avsc"));
    if (files != null) {
      Arrays.sort(files);
      for (File file : files) {
        try {
          Schema schema = new Schema.Parser().parse(file);
          schemas.put(schema.getFullName(), schema);
        } catch (IOException | RuntimeException e) {
          throw new FaultException("Cannot read the Avro schema " + file + ": " + e.getMessage(), e);
        }
      }
    }
  }

  @Override
  public Map<String, Schema> getCurrentSchemas() {
    return Collections.unmodifiableMap(schemas);
  }

  @Override
  public GenericAvroBinding getGenericBinding(Schema schema) {
    return new Binding(Collections.singletonMap(schema.getFullName(), schema));
  }

  @Override
  public GenericAvroBinding getGenericMultiBinding(Map<String, Schema> schemas) {
    return new Binding(schemas);
  }

  private static final class Binding implements GenericAvroBinding {

    private final Map<String, Schema> schemas;

    Binding(Map<String, Schema> schemas) {
      this.schemas = schemas;
    }

    @Override
    public GenericRecord toObject(Value value) {
      if (value.getFormat() != Value.Format.AVRO) {
        throw new IllegalArgumentException("Not an Avro value");
      }
      try {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(value.getValue()));
        String name = in.readUTF();
        Schema schema = schemas.get(name);
        if (schema == null) {
          throw new IllegalArgumentException("The value's schema " + name + " is not bound");
        }
        return new GenericDatumReader<GenericRecord>(schema).read(null,
            DecoderFactory.get().binaryDecoder(in, null));
      } catch (IOException | AvroRuntimeException e) {
        throw new IllegalArgumentException("Cannot decode an Avro value: " + e, e);
      }
    }

    @Override
    public Value toValue(GenericRecord record) {
      Schema schema = record.getSchema();
      if (!schema.equals(schemas.get(schema.getFullName()))) {
        throw new IllegalArgumentException("The record's schema " + schema.getFullName() + " is not bound");
      }
      if (!GenericData.get().validate(schema, record)) {
        throw new IllegalArgumentException("The record does not match its schema " + schema.getFullName());
      }
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The real client starts an Avro value with a schema ID assigned by the store, not with
        // the schema's full name as written here.
        out.writeUTF(schema.getFullName());
        BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
        new GenericDatumWriter<GenericRecord>(schema).write(record, encoder);
        encoder.flush();
        return Value.internalCreateValue(bytes.toByteArray(), Value.Format.AVRO);
      } catch (IOException | AvroRuntimeException e) {
        throw new IllegalArgumentException("Cannot encode an Avro record: " + e, e);
      }
    }
  }
}
