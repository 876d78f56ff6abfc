// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.xqjimpl;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.xml.namespace.QName;
import oracle.xml.xquery.exceptions.XQueryDynamicException;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.util.IOTools;
import oracle.xml.xquery.util.Namespace;
import oracle.xml.xquery.xdbc.Context;

/**
 * The serialization parameters of XQuery serialization (method, encoding, indent,
 * omit-xml-declaration, media-type, ...) plus character maps. Unset parameters take their
 * defaults: method xml, encoding UTF-8, no indent, no XML declaration.
 */
public class OXQCSerializationParameters {
  private static final Set<String> YES_NO = new HashSet<>(Arrays.asList("byte-order-mark", "escape-uri-attributes",
      "include-content-type", "indent", "omit-xml-declaration", "undeclare-prefixes"));
  private static final Set<String> OTHERS = new HashSet<>(Arrays.asList("cdata-section-elements", "doctype-public",
      "doctype-system", "encoding", "item-separator", "media-type", "method", "normalization-form", "standalone",
      "use-character-maps", "version"));
  private static final String CHAR_MAP_KEY = Namespace.ORA_SER.createJavaQName("character-map").toString() + ".";

  private final Map<String,String> params = new TreeMap<>();
  private final Map<Character,String> characterMap = new TreeMap<>();
  private SerializationMethod method = SerializationMethod.XML;

  public OXQCSerializationParameters() {
  }

  /** Sets a parameter by its name in the serialization spec; a bad name or value is an error. */
  public void setSchemaProperty(String name, String value, Context ctx) throws XQueryException {
    String v = value == null ? "" : value.trim();
    if (YES_NO.contains(name)) {
      if (!v.equals("yes") && !v.equals("no")) {
        throw XQueryDynamicException.SER_BAD_PARAMETER.create(name, value);
      }
    } else if (name.equals("method")) {
      method = SerializationMethod.of(v);
      if (method == null) {
        method = SerializationMethod.XML;
        throw XQueryDynamicException.SER_BAD_PARAMETER.create(name, value);
      }
    } else if (name.equals("encoding")) {
      try {
        Charset.forName(v);
      } catch (IllegalArgumentException e) {
        throw XQueryDynamicException.SER_BAD_ENCODING.create(e, value);
      }
    } else if (name.equals("standalone")) {
      if (!v.equals("yes") && !v.equals("no") && !v.equals("omit")) {
        throw XQueryDynamicException.SER_BAD_PARAMETER.create(name, value);
      }
    } else if (!OTHERS.contains(name)) {
      throw XQueryDynamicException.SER_BAD_PARAMETER.create(name, value);
    }
    params.put(name, v);
  }

  /** Writes the parameters into p, for initProperties. */
  public void saveTo(Properties p) {
    for (Map.Entry<String,String> e : params.entrySet()) {
      p.setProperty(key(e.getKey()), e.getValue());
    }
    p.setProperty(key("method"), method.getName());
    for (Map.Entry<Character,String> e : characterMap.entrySet()) {
      p.setProperty(CHAR_MAP_KEY + (int) e.getKey(), e.getValue());
    }
  }

  /** Reads the parameters that saveTo wrote; other properties are ignored. */
  public void initProperties(Properties p) throws XQueryException {
    for (String name : p.stringPropertyNames()) {
      String value = p.getProperty(name);
      if (name.startsWith(CHAR_MAP_KEY)) {
        characterMap.put((char) Integer.parseInt(name.substring(CHAR_MAP_KEY.length())), value);
      } else if (name.equals(key("method"))) {
        setMethod(SerializationMethod.byName(value));
      } else if (name.startsWith("{" + Namespace.SER.getURI() + "}")) {
        setSchemaProperty(QName.valueOf(name).getLocalPart(), value, null);
      }
    }
  }

  private static String key(String name) {
    return Namespace.SER.createJavaQName(name).toString();
  }

  public void setMethod(SerializationMethod m) {
    method = m;
    params.put("method", m.getName());
  }

  public QName getMethod() {
    return method == SerializationMethod.ORACLE_CSX ? Namespace.ORA_SER.createJavaQName(method.getName())
        : new QName(method.getName());
  }

  public SerializationMethod getMethodEnum() {
    return method;
  }

  /** The encoding, UTF-8 unless set. */
  public Charset getEncoding() {
    Charset cs = getEncodingIfSet();
    return cs == null ? IOTools.UTF_8 : cs;
  }

  /** The encoding if it was set, else null. */
  public Charset getEncodingIfSet() {
    String name = params.get("encoding");
    return name == null ? null : Charset.forName(name);
  }

  /** The media-type parameter, or null when unset. */
  public MimeType getMediaType() throws XQueryException {
    String type = params.get("media-type");
    if (type == null) {
      return null;
    }
    try {
      return new MimeType(type);
    } catch (MimeTypeParseException e) {
      throw XQueryDynamicException.SER_BAD_PARAMETER.create(e, "media-type", type);
    }
  }

  /** Characters c in text and attribute values are written as s, unescaped. */
  public void addCharacterMapping(char c, String s) {
    characterMap.put(c, s);
  }

  public Map<Character,String> getCharacterMap() {
    return characterMap;
  }

  /** The value of a parameter, or null when unset. */
  public String getParameter(String name) {
    return params.get(name);
  }

  public boolean isIndent() {
    return "yes".equals(params.get("indent"));
  }

  public boolean isOmitXmlDeclaration() {
    return !"no".equals(params.get("omit-xml-declaration"));
  }

  public static enum SerializationMethod {
    XML("xml"), TEXT("text"), HTML("html"), XHTML("xhtml"), ORACLE_CSX("csx");

    private final String name;

    SerializationMethod(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    /** The method of that name (csx included), or null. */
    public static SerializationMethod byName(String name) {
      for (SerializationMethod m : values()) {
        if (m.name.equals(name)) {
          return m;
        }
      }
      return null;
    }

    /** The method of that name in the serialization spec (not csx), or null. */
    public static SerializationMethod of(String name) {
      SerializationMethod m = byName(name);
      return m == ORACLE_CSX ? null : m;
    }
  }
}
