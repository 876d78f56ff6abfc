/*
 * Exposes the backing array and the byte count of a ByteArrayOutputStream without the copy that
 * toByteArray makes; only the first getCount() bytes of getBuffer() hold written data.
 */
package oracle.hadoop.xquery.util;

import java.io.ByteArrayOutputStream;

/**
 * ByteArrayOutputStream with access to internal buffer
 */
public final class ByteArrayOutputStream2
  extends    ByteArrayOutputStream
{
  public ByteArrayOutputStream2(int size)
  {
    super(size);
  }

  public byte[] getBuffer()
  {
    return buf;
  }

  public int getCount()
  {
    return count;
  }
}
