// Stand-in for the key/value store client (oracle.kv): a record value, bytes with a format.
// Byte form (toByteArray/fromByteArray): one format byte (the Format ordinal) followed by the bytes.
package oracle.kv;

import java.util.Arrays;

public final class Value {

  public enum Format { NONE, AVRO }

  private final byte[] val;
  private final Format format;

  private Value(byte[] val, Format format) {
    if (val == null || format == null) {
      throw new IllegalArgumentException("null value or format");
    }
    this.val = val;
    this.format = format;
  }

  public static Value createValue(byte[] val) {
    return new Value(val, Format.NONE);
  }

  /** Used by the Avro bindings to make values of the AVRO format. */
  public static Value internalCreateValue(byte[] val, Format format) {
    return new Value(val, format);
  }

  public byte[] getValue() {
    return val;
  }

  public Format getFormat() {
    return format;
  }

  public byte[] toByteArray() {
    byte[] out = new byte[val.length + 1];
    out[0] = (byte) format.ordinal();
    System.arraycopy(val, 0, out, 1, val.length);
    return out;
  }

  public static Value fromByteArray(byte[] bytes) {
    if (bytes == null || bytes.length == 0 || bytes[0] < 0 || bytes[0] >= Format.values().length) {
      throw new IllegalArgumentException("Not a serialized value");
    }
    return new Value(Arrays.copyOfRange(bytes, 1, bytes.length), Format.values()[bytes[0]]);
  }
}
