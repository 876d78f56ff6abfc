// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.tokens;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import oracle.xml.xquery.context.NamespaceContext;
import oracle.xml.xquery.exceptions.XQueryDynamicException;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.types.XQueryTypeProfile;
import oracle.xml.xquery.util.Namespace;

/** Creates immutable tokens that hold their value and kind (Token.Kind). */
public class BasicTokenFactory implements TokenFactory {
  public static final BasicTokenFactory INSTANCE = new BasicTokenFactory();
  public static final StringToken EMPTY_STRING = new StringValue("");

  private static final Token END_DOCUMENT = new Simple(Token.Kind.END_DOCUMENT);
  private static final Token END_ELEMENT = new Simple(Token.Kind.END_ELEMENT);
  private static final Token END_ATTRIBUTE = new Simple(Token.Kind.END_ATTRIBUTE);

  protected BasicTokenFactory() {
  }

  public StringToken createString(String value) {
    return new StringValue(value);
  }

  public StringToken createString(CharSequence value) {
    return createString(value.toString());
  }

  public UntypedAtomicToken createUntypedAtomic(String value) {
    return new UntypedValue(value);
  }

  public UntypedAtomicToken createUntypedAtomic(CharSequence value) {
    return createUntypedAtomic(value.toString());
  }

  public BooleanToken createBoolean(boolean value) {
    return new BooleanValue(value);
  }

  public IntegerToken createInteger(long value) {
    return new IntegerValue(BigInteger.valueOf(value), null);
  }

  public IntegerToken createInteger(long value, XQueryTypeProfile type) {
    return new IntegerValue(BigInteger.valueOf(value), type);
  }

  public IntegerToken createInteger(BigInteger value) {
    return new IntegerValue(value, null);
  }

  public DecimalToken createDecimal(BigDecimal value) {
    return new DecimalValue(value);
  }

  public DoubleToken createDouble(double value) {
    return new DoubleValue(value);
  }

  public FloatToken createFloat(float value) {
    return new FloatValue(value);
  }

  public HexBinaryToken createHexBinary(byte[] value) {
    return new HexBinaryValue(value);
  }

  public URIToken createURI(String value) {
    return new URIValue(value);
  }

  public QNameToken createQName(String localName) {
    return new QNameValue(localName, "", null);
  }

  public QNameToken createQName(String localName, String uri) {
    return new QNameValue(localName, uri, null);
  }

  public NamespaceBinding createNamespace(String prefix, String uri) {
    return new Namespace(prefix, uri);
  }

  public BeginDocumentToken createBeginDocument(URIToken documentURI) {
    return new BeginDocument(documentURI, documentURI);
  }

  public BeginDocumentToken createBeginDocument(URIToken baseURI, URIToken documentURI) {
    return new BeginDocument(baseURI, documentURI);
  }

  public Token createEndDocument() {
    return END_DOCUMENT;
  }

  public BeginElementToken createBeginElement(QNameToken name, XQueryTypeProfile type) {
    return new BeginElement(name, type, null, null, null);
  }

  public BeginElementToken createBeginElement(QNameToken name, XQueryTypeProfile type, NamespaceContext ns, BooleanToken nilled) {
    return new BeginElement(name, type, ns, nilled, null);
  }

  public BeginElementToken createBeginElement(QNameToken name, XQueryTypeProfile type, NamespaceBindings ns, BooleanToken nilled, Identifier id) {
    return new BeginElement(name, type, ns, nilled, id);
  }

  public Token createEndElement() {
    return END_ELEMENT;
  }

  public BeginAttributeToken createBeginAttribute(QNameToken name, XQueryTypeProfile type) {
    return new BeginAttribute(name, type);
  }

  public BeginAttributeToken createBeginAttribute(QNameToken name, XQueryTypeProfile type, Object unused, StringToken namespaceURI) {
    String uri = namespaceURI == null ? name.getURI() : namespaceURI.getStringValue();
    return new BeginAttribute(new QNameValue(name.getName(), uri, name.getPrefix()), type);
  }

  public Token createEndAttribute() {
    return END_ATTRIBUTE;
  }

  public TextToken createText(String value) {
    return new Text(createUntypedAtomic(value));
  }

  public TextToken createText(UntypedAtomicToken value) {
    return new Text(value);
  }

  public Token createPI(QNameToken target, StringToken data) {
    return new Content(Token.Kind.PI, target, data);
  }

  public Token createComment(StringToken data) {
    return new Content(Token.Kind.COMMENT, null, data);
  }

  /** A token that is only its kind. */
  static class Simple implements Token {
    private final short kind;

    Simple(short kind) {
      this.kind = kind;
    }

    public short getKind() {
      return kind;
    }

    public QNameToken getTypeQName() {
      XQueryTypeProfile type = getTypeProfile();
      return type == null ? null : type.getTypeQName();
    }

    public XQueryTypeProfile getTypeProfile() {
      return null;
    }

    public Token materialize() {
      return this;
    }

    @Override
    public String toString() {
      return Token.Kind.toString(kind);
    }
  }

  /** An atomic value; equal to another of the same kind and value. */
  abstract static class Atomic extends Simple implements AtomicToken {
    Atomic(short kind) {
      super(kind);
    }

    abstract Object value();

    @Override
    public boolean equals(Object o) {
      return o instanceof Atomic && ((Atomic) o).getKind() == getKind() && value().equals(((Atomic) o).value());
    }

    @Override
    public int hashCode() {
      return value().hashCode();
    }

    @Override
    public String toString() {
      return serialize();
    }
  }

  /** The string-valued atomics: xs:string, xs:untypedAtomic and xs:anyURI. */
  abstract static class Chars extends Atomic implements CharSequence {
    private final String value;

    Chars(short kind, String value) {
      super(kind);
      this.value = value;
    }

    Object value() {
      return value;
    }

    public String getStringValue() {
      return value;
    }

    public String serialize() {
      return value;
    }

    public int getLength() {
      return value.length();
    }

    public char[] getUntypedAtomicValue() {
      return value.toCharArray();
    }

    public int length() {
      return value.length();
    }

    public char charAt(int index) {
      return value.charAt(index);
    }

    public CharSequence subSequence(int start, int end) {
      return value.subSequence(start, end);
    }
  }

  static final class StringValue extends Chars implements StringToken {
    StringValue(String value) {
      super(Token.Kind.STRING, value);
    }
  }

  static final class UntypedValue extends Chars implements UntypedAtomicToken {
    UntypedValue(String value) {
      super(Token.Kind.UNTYPED_ATOMIC, value);
    }
  }

  static final class URIValue extends Chars implements URIToken {
    URIValue(String value) {
      super(Token.Kind.ANY_URI, value);
    }
  }

  static final class QNameValue extends Atomic implements QNameToken {
    private final String localName;
    private final String uri;
    private final String prefix;

    QNameValue(String localName, String uri, String prefix) {
      super(Token.Kind.QNAME);
      this.localName = localName;
      this.uri = uri == null ? "" : uri;
      this.prefix = prefix;
    }

    Object value() {
      return uri + "}" + localName;
    }

    public String getName() {
      return localName;
    }

    public String getPrefix() {
      return prefix;
    }

    public String getURI() {
      return uri;
    }

    /** Clark notation: {uri}local, or local without a namespace. */
    public String canonicalString() {
      return uri.isEmpty() ? localName : "{" + uri + "}" + localName;
    }

    public QNameToken asQNameToken() {
      return this;
    }

    public javax.xml.namespace.QName asQName() {
      return new javax.xml.namespace.QName(uri, localName, prefix == null ? "" : prefix);
    }

    public String serialize() {
      return prefix == null || prefix.isEmpty() ? localName : prefix + ":" + localName;
    }
  }

  static final class BooleanValue extends Atomic implements BooleanToken {
    private final boolean value;

    BooleanValue(boolean value) {
      super(Token.Kind.BOOLEAN);
      this.value = value;
    }

    Object value() {
      return value;
    }

    public boolean getBooleanValue() {
      return value;
    }

    public String serialize() {
      return String.valueOf(value);
    }
  }

  static final class IntegerValue extends Atomic implements IntegerToken {
    private final BigInteger value;
    private final XQueryTypeProfile type;

    IntegerValue(BigInteger value, XQueryTypeProfile type) {
      super(Token.Kind.INTEGER);
      this.value = value;
      this.type = type;
    }

    Object value() {
      return value;
    }

    @Override
    public XQueryTypeProfile getTypeProfile() {
      return type;
    }

    public BigInteger getIntegerValue() {
      return value;
    }

    public BigDecimal getDecimalValue() {
      return new BigDecimal(value);
    }

    public long longValueExact() throws XQueryException {
      if (!isLong()) {
        throw XQueryDynamicException.NUMERIC_OVERFLOW.create(value);
      }
      return value.longValue();
    }

    public long longValue() {
      return value.longValue();
    }

    public boolean isLong() {
      return value.bitLength() < 64;
    }

    public String serialize() {
      return value.toString();
    }
  }

  static final class DecimalValue extends Atomic implements DecimalToken {
    private final BigDecimal value;

    DecimalValue(BigDecimal value) {
      super(Token.Kind.DECIMAL);
      this.value = value;
    }

    Object value() {
      return value.stripTrailingZeros();
    }

    public BigDecimal getDecimalValue() {
      return value;
    }

    public String serialize() {
      return value.stripTrailingZeros().toPlainString();
    }
  }

  static final class DoubleValue extends Atomic implements DoubleToken {
    private final double value;

    DoubleValue(double value) {
      super(Token.Kind.DOUBLE);
      this.value = value;
    }

    Object value() {
      return value;
    }

    public double getDoubleValue() {
      return value;
    }

    public String serialize() {
      return Double.isInfinite(value) ? (value > 0 ? "INF" : "-INF") : String.valueOf(value);
    }
  }

  static final class FloatValue extends Atomic implements FloatToken {
    private final float value;

    FloatValue(float value) {
      super(Token.Kind.FLOAT);
      this.value = value;
    }

    Object value() {
      return value;
    }

    public float getFloatValue() {
      return value;
    }

    public String serialize() {
      return Float.isInfinite(value) ? (value > 0 ? "INF" : "-INF") : String.valueOf(value);
    }
  }

  static final class HexBinaryValue extends Atomic implements HexBinaryToken {
    private final byte[] value;

    HexBinaryValue(byte[] value) {
      super(Token.Kind.HEX_BINARY);
      this.value = value;
    }

    Object value() {
      return Arrays.hashCode(value);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof HexBinaryValue && Arrays.equals(value, ((HexBinaryValue) o).value);
    }

    public byte[] getHexBinaryValue() {
      return value;
    }

    public String serialize() {
      StringBuilder sb = new StringBuilder();
      for (byte b : value) {
        sb.append(String.format("%02X", b));
      }
      return sb.toString();
    }
  }

  /** A node token without identity. */
  abstract static class Node extends Simple implements NodeToken {
    Node(short kind) {
      super(kind);
    }

    public Identifier getID() {
      return null;
    }
  }

  static final class BeginDocument extends Node implements BeginDocumentToken {
    final URIToken baseURI;
    final URIToken documentURI;

    BeginDocument(URIToken baseURI, URIToken documentURI) {
      super(Token.Kind.BEGIN_DOCUMENT);
      this.baseURI = baseURI;
      this.documentURI = documentURI;
    }
  }

  static final class BeginElement extends Node implements BeginElementToken {
    private final QNameToken name;
    private final XQueryTypeProfile type;
    private final NamespaceBindings namespaces;
    private final BooleanToken nilled;
    private final Identifier id;

    BeginElement(QNameToken name, XQueryTypeProfile type, NamespaceBindings namespaces, BooleanToken nilled, Identifier id) {
      super(Token.Kind.BEGIN_ELEMENT);
      this.name = name;
      this.type = type;
      this.namespaces = namespaces;
      this.nilled = nilled;
      this.id = id;
    }

    public QNameToken getQName() {
      return name;
    }

    @Override
    public XQueryTypeProfile getTypeProfile() {
      return type;
    }

    public BooleanToken getNilled() {
      return nilled;
    }

    public NamespaceBindings getAuxNamespaces() {
      return namespaces;
    }

    @Override
    public Identifier getID() {
      return id;
    }

    @Override
    public String toString() {
      return "<" + name.serialize() + ">";
    }
  }

  static final class BeginAttribute extends Node implements BeginAttributeToken {
    private final QNameToken name;
    private final XQueryTypeProfile type;

    BeginAttribute(QNameToken name, XQueryTypeProfile type) {
      super(Token.Kind.BEGIN_ATTRIBUTE);
      this.name = name;
      this.type = type;
    }

    public QNameToken getQName() {
      return name;
    }

    @Override
    public XQueryTypeProfile getTypeProfile() {
      return type;
    }

    @Override
    public String toString() {
      return "@" + name.serialize();
    }
  }

  static final class Text extends Node implements TextToken {
    private final UntypedAtomicToken content;

    Text(UntypedAtomicToken content) {
      super(Token.Kind.TEXT);
      this.content = content;
    }

    public UntypedAtomicToken getContent() {
      return content;
    }

    @Override
    public String toString() {
      return content.getStringValue();
    }
  }

  /** A processing instruction (target and data) or a comment (data). */
  static final class Content extends Node {
    final QNameToken target;
    final StringToken data;

    Content(short kind, QNameToken target, StringToken data) {
      super(kind);
      this.target = target;
      this.data = data;
    }
  }
}
