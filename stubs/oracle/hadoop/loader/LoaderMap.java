// Stand-in for the database loader (oracle.hadoop.loader), written from the project's callers.

package oracle.hadoop.loader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.hadoop.loader.utils.OraLoaderConf;

import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The loader map, read from the file that OraLoaderConf.PROPERTY.LOADER_MAP_FILE names:
 * <pre>
 * &lt;LOADER_MAP&gt;
 *   &lt;SCHEMA&gt;SCOTT&lt;/SCHEMA&gt;                              (optional)
 *   &lt;TABLE&gt;EMP&lt;/TABLE&gt;
 *   &lt;COLUMN field="C0"&gt;EMPNO&lt;/COLUMN&gt;
 *   &lt;COLUMN field="C1" format="xmlschema"&gt;HIREDATE&lt;/COLUMN&gt;
 * &lt;/LOADER_MAP&gt;
 * </pre>
 * Names are SQL identifiers (quoted ones keep their case). Each COLUMN takes its value from the
 * input record's field; format="xmlschema" marks a date/time value written as xs:dateTime.
 */
public final class LoaderMap
{
  private String schema;
  private String table;
  private final List<String> fields = new ArrayList<>();
  private final List<String> columns = new ArrayList<>();
  private final List<Boolean> xmlSchema = new ArrayList<>();

  private LoaderMap() {}

  public static LoaderMap read(Configuration conf) throws IOException
  {
    String file = conf.getTrimmed(OraLoaderConf.PROPERTY.LOADER_MAP_FILE.toString());
    if (file == null || file.isEmpty())
      throw new IllegalArgumentException(OraLoaderConf.PROPERTY.LOADER_MAP_FILE + " is not set");
    Path path = new Path(file);
    Element root;
    try (InputStream in = path.getFileSystem(conf).open(path))
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      root = f.newDocumentBuilder().parse(in).getDocumentElement();
    }
    catch (IOException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new IOException("cannot parse loader map " + file + ": " + e.getMessage(), e);
    }

    LoaderMap map = new LoaderMap();
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (!(n instanceof Element))
        continue;
      Element e = (Element)n;
      String text = e.getTextContent().trim();
      switch (e.getTagName())
      {
      case "SCHEMA": map.schema = text; break;
      case "TABLE": map.table = text; break;
      case "COLUMN":
        map.fields.add(e.getAttribute("field"));
        map.columns.add(text);
        map.xmlSchema.add("xmlschema".equals(e.getAttribute("format")));
        break;
      default:
        throw new IOException("unexpected element " + e.getTagName() + " in loader map " + file);
      }
    }
    if (!"LOADER_MAP".equals(root.getTagName()) || map.table == null || map.columns.isEmpty())
      throw new IOException("loader map " + file + " needs LOADER_MAP with a TABLE and COLUMNs");
    return map;
  }

  /** The schema as written in the map, or null. */
  public String getSchema()
  {
    return schema;
  }

  public String getTable()
  {
    return table;
  }

  public int size()
  {
    return columns.size();
  }

  /** The column name of the i-th (0-based) mapped column, as written in the map. */
  public String getColumn(int i)
  {
    return columns.get(i);
  }

  public boolean isXmlSchemaFormat(int i)
  {
    return xmlSchema.get(i);
  }

  /**
   * The i-th column's value from a record: null, a String, a byte[] (Avro bytes), or the Avro
   * number as read (Float, Double, ...).
   */
  public Object value(GenericRecord record, int i)
  {
    Object v = record.get(fields.get(i));
    if (v instanceof CharSequence)
      return v.toString();
    if (v instanceof ByteBuffer)
    {
      ByteBuffer b = ((ByteBuffer)v).duplicate();
      byte[] bytes = new byte[b.remaining()];
      b.get(bytes);
      return bytes;
    }
    return v;
  }
}
