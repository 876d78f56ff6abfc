// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.tokens;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import oracle.xml.xquery.context.NamespaceContext;
import oracle.xml.xquery.datetime.DateTimeValue;
import oracle.xml.xquery.datetime.DurationValue;
import oracle.xml.xquery.exceptions.XQueryDynamicException;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.tokens.common.BEA_DecimalToken;
import oracle.xml.xquery.tokens.xquf.BeginPutToken;
import oracle.xml.xquery.types.XQueryUpdateType;
import oracle.xml.xquery.types.XQueryTypeProfile;
import oracle.xml.xquery.util.Namespace;

/** Creates immutable tokens that hold their value and kind (Token.Kind). */
public class BasicTokenFactory implements TokenFactory {
  public static final BasicTokenFactory INSTANCE = new BasicTokenFactory();
  public static final StringToken EMPTY_STRING = new StringValue("");

  private static final Token END_DOCUMENT = new Simple(Token.Kind.END_DOCUMENT);
  private static final Token END_ELEMENT = new Simple(Token.Kind.END_ELEMENT);
  private static final Token END_ATTRIBUTE = new Simple(Token.Kind.END_ATTRIBUTE);
  private static final Token BEGIN_TUPLE = new Simple(Token.Kind.BEGIN_TUPLE);
  private static final Token TUPLE_SEPARATOR = new Simple(Token.Kind.TUPLE_SEPARATOR);
  private static final Token END_TUPLE = new Simple(Token.Kind.END_TUPLE);
  private static final Token END_PUT = new Simple(Token.Kind.END_PUT);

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

  /** prefix: null or "" for none. */
  public QNameToken createQName(String localName, String uri, String prefix) {
    return new QNameValue(localName, uri, prefix == null || prefix.isEmpty() ? null : prefix);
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

  public DateTimeToken createDateTime(DateTimeValue value) {
    return new DateTime(value);
  }

  /** kind: Token.Kind.DURATION, YEAR_MONTH_DURATION or DAY_TIME_DURATION. */
  public DurationToken createDuration(DurationValue value, short kind) {
    return new DurationImpl(kind, value);
  }

  /** Opens a streamed tuple (16388); its fields are separated by createTupleSeparator(). */
  public Token createBeginTuple() {
    return BEGIN_TUPLE;
  }

  public Token createTupleSeparator() {
    return TUPLE_SEPARATOR;
  }

  public Token createEndTuple() {
    return END_TUPLE;
  }

  /** Opens a put in the pending-update stream; the put's content follows, then createEndPut(). */
  public BeginPutToken createBeginPut(final String uri, final XQueryUpdateType type) {
    return new BeginPut(uri, type);
  }

  public Token createEndPut() {
    return END_PUT;
  }

  /** The node token t (materialized) carrying the identifier id; other tokens as they are. */
  public static Token identify(Token t, Identifier id) {
    t = t.materialize();
    return t instanceof Node ? ((Node) t).withID(id) : t;
  }

  /** Namespace bindings holding the given list. */
  public static NamespaceBindings bindings(final java.util.List<NamespaceBinding> list) {
    return new NamespaceBindings() {
      @Override
      public java.util.List<NamespaceBinding> getBindings() {
        return list;
      }
    };
  }

  /** The canonical form of an xs:double or xs:float whose Java form is javaForm. */
  static String serializeDouble(double v, String javaForm) {
    if (Double.isNaN(v)) {
      return "NaN";
    }
    if (Double.isInfinite(v)) {
      return v > 0 ? "INF" : "-INF";
    }
    if (v == 0) {
      return 1 / v < 0 ? "-0" : "0";
    }
    double a = Math.abs(v);
    return a >= 1e-6 && a < 1e6 ? BEA_DecimalToken.serialize(new BigDecimal(javaForm), false) : javaForm;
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

  /** An atomic value; equal to another of the same kind and value(). */
  abstract static class Atomic<V> extends Simple implements AtomicToken {
    final V value;

    Atomic(short kind, V value) {
      super(kind);
      this.value = value;
    }

    /** What equals() and hashCode() compare. */
    Object value() {
      return value;
    }

    public String serialize() {
      return value.toString();
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Atomic && ((Atomic<?>) o).getKind() == getKind() && value().equals(((Atomic<?>) o).value());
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
  abstract static class Chars extends Atomic<String> implements CharSequence {
    Chars(short kind, String value) {
      super(kind, value);
    }

    public String getStringValue() {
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

  /** Its value, uri}local, is what equal names share. */
  static final class QNameValue extends Atomic<String> implements QNameToken {
    private final String localName;
    private final String uri;
    private final String prefix;

    QNameValue(String localName, String uri, String prefix) {
      super(Token.Kind.QNAME, (uri == null ? "" : uri) + "}" + localName);
      this.localName = localName;
      this.uri = uri == null ? "" : uri;
      this.prefix = prefix;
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

  static final class BooleanValue extends Atomic<Boolean> implements BooleanToken {
    BooleanValue(boolean value) {
      super(Token.Kind.BOOLEAN, value);
    }

    public boolean getBooleanValue() {
      return value;
    }
  }

  static final class IntegerValue extends Atomic<BigInteger> implements IntegerToken {
    private final XQueryTypeProfile type;

    IntegerValue(BigInteger value, XQueryTypeProfile type) {
      super(Token.Kind.INTEGER, value);
      this.type = type;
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
  }

  static final class DecimalValue extends Atomic<BigDecimal> implements DecimalToken {
    DecimalValue(BigDecimal value) {
      super(Token.Kind.DECIMAL, value);
    }

    @Override
    Object value() {
      return value.stripTrailingZeros();
    }

    public BigDecimal getDecimalValue() {
      return value;
    }

    public String serialize() {
      return BEA_DecimalToken.serialize(value, false);
    }
  }

  static final class DoubleValue extends Atomic<Double> implements DoubleToken {
    DoubleValue(double value) {
      super(Token.Kind.DOUBLE, value);
    }

    public double getDoubleValue() {
      return value;
    }

    public String serialize() {
      return serializeDouble(value, Double.toString(value));
    }
  }

  static final class FloatValue extends Atomic<Float> implements FloatToken {
    FloatValue(float value) {
      super(Token.Kind.FLOAT, value);
    }

    public float getFloatValue() {
      return value;
    }

    public String serialize() {
      return serializeDouble(value, Float.toString(value));
    }
  }

  static final class HexBinaryValue extends Atomic<byte[]> implements HexBinaryToken {
    HexBinaryValue(byte[] value) {
      super(Token.Kind.HEX_BINARY, value);
    }

    @Override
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
      oracle.xml.xquery.tokens.common.BEA_HexBinaryToken.serialize(value, sb);
      return sb.toString();
    }
  }

  /** A node token, with the identity a store gave it (or none). */
  abstract static class Node extends Simple implements NodeToken, Cloneable {
    Identifier id;

    Node(short kind) {
      super(kind);
    }

    public Identifier getID() {
      return id;
    }

    Node withID(Identifier newID) {
      try {
        Node n = (Node) clone();
        n.id = newID;
        return n;
      } catch (CloneNotSupportedException e) {
        throw new IllegalStateException(e);
      }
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

    public URIToken getBaseURI() {
      return baseURI;
    }

    public URIToken getDocumentURI() {
      return documentURI;
    }
  }

  /** Public for the element tokens of node stores (AdvStoreElementToken). */
  public static class BeginElement extends Node implements BeginElementToken {
    private final QNameToken name;
    private final XQueryTypeProfile type;
    private final NamespaceBindings namespaces;
    private final BooleanToken nilled;

    protected BeginElement(QNameToken name, XQueryTypeProfile type, NamespaceBindings namespaces, BooleanToken nilled, Identifier id) {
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
  static final class Content extends Node implements ContentToken {
    final QNameToken target;
    final StringToken data;

    Content(short kind, QNameToken target, StringToken data) {
      super(kind);
      this.target = target;
      this.data = data;
    }

    public QNameToken getTarget() {
      return target;
    }

    public StringToken getData() {
      return data;
    }
  }

  static final class BeginPut extends Simple implements BeginPutToken {
    private final String uri;
    private final XQueryUpdateType type;

    BeginPut(String uri, XQueryUpdateType type) {
      super(Token.Kind.BEGIN_PUT);
      this.uri = uri;
      this.type = type;
    }

    public String getURI() {
      return uri;
    }

    public XQueryUpdateType getUpdateType() {
      return type;
    }
  }

  static final class DateTime extends Atomic<DateTimeValue> implements DateTimeToken {
    DateTime(DateTimeValue value) {
      super(Token.Kind.DATE_TIME, value);
    }

    public DateTimeValue getDateTimeValue() {
      return value;
    }
  }

  static final class DurationImpl extends Atomic<DurationValue> implements DurationToken {
    DurationImpl(short kind, DurationValue value) {
      super(kind, value);
    }

    public DurationValue getDurationValue() {
      return value;
    }
  }
}
