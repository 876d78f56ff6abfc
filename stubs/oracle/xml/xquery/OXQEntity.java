// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/**
 * A resolved entity: its data (a stream, source, string, bytes or factory), media type,
 * integer properties and the resources to close with it.
 */
public class OXQEntity {
  private Object data;
  private final String mediaType;
  private final java.util.Map<Integer, Integer> properties = new java.util.HashMap<>();
  private final List<Closeable> closeables = new ArrayList<>();

  public OXQEntity(Object data) {
    this(data, null);
  }

  public OXQEntity(Object data, String mediaType) {
    this.data = data;
    this.mediaType = mediaType;
  }

  public Object getData() {
    return data;
  }

  public void setData(Object data) {
    this.data = data;
  }

  public String getMediaType() {
    return mediaType;
  }

  /** Property 0: whitespace of documents parsed from the entity, 0 strips and 1 preserves. */
  public void setProperty(int property, int value) {
    properties.put(property, value);
  }

  public Integer getProperty(int property) {
    return properties.get(property);
  }

  public void enlistCloseable(Closeable c) {
    closeables.add(c);
  }

  public List<Closeable> getCloseables() {
    return closeables;
  }
}
