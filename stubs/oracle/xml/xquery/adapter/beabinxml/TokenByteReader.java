// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.adapter.beabinxml;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import oracle.xml.xquery.adapter.beabinxml.util.AbstractBinaryStore;
import oracle.xml.xquery.datetime.DateTimeValue;
import oracle.xml.xquery.datetime.DurationValue;
import oracle.xml.xquery.exceptions.XQueryDynamicException;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.BasicExtendedTokenFactory;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.NamespaceBinding;
import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.types.XQueryTypeProfile;

/**
 * Reads the binary token form that TokenByteWriter writes: nextToken() reads one token, which
 * getToken() then returns (null once the data has ended at a token boundary).
 */
public class TokenByteReader {
  private static Map<String,XQueryTypeProfile> profiles;

  private DataInput in;
  private Token current;
  private TokenFactory factory = BasicTokenFactory.INSTANCE;

  public TokenByteReader(boolean a, boolean b) {
  }

  public void reset(AbstractBinaryStore store, Object x) throws XQueryException {
    in = (DataInput) store.getInput();
    current = null;
  }

  public void setTokenFactory(TokenFactory factory) {
    this.factory = factory;
  }

  /** Reads the next token; at the end of the data the current token becomes null. */
  public void nextToken() throws XQueryException {
    short kind;
    try {
      kind = in.readShort();
    } catch (EOFException e) {
      current = null;
      return;
    } catch (IOException e) {
      throw XQueryDynamicException.PARSE_ERROR.create(e, "binary token data", e.toString());
    }
    try {
      current = read(kind);
    } catch (IOException | RuntimeException e) {
      throw XQueryDynamicException.PARSE_ERROR.create(e, "binary token data", e.toString());
    }
  }

  public Token getToken() {
    return current;
  }

  public AtomicToken createAtomicToken() throws XQueryException {
    if (current == null || !Token.Kind.isSimple(current)) {
      throw XQueryDynamicException.TYPE_MISMATCH.create(current == null ? "()" : Token.Kind.toString(current.getKind()));
    }
    return (AtomicToken) current;
  }

  private Token read(short kind) throws IOException {
    TokenFactory tf = factory;
    switch (kind) {
      case Token.Kind.STRING:
        return tf.createString(readString());
      case Token.Kind.UNTYPED_ATOMIC:
        return tf.createUntypedAtomic(readString());
      case Token.Kind.ANY_URI:
        return tf.createURI(readString());
      case Token.Kind.QNAME:
        return readQName();
      case Token.Kind.BOOLEAN:
        return tf.createBoolean(in.readBoolean());
      case Token.Kind.INTEGER:
        XQueryTypeProfile type = profile(readString());
        BigInteger value = new BigInteger(readString());
        return type != null && value.bitLength() < 64 ? tf.createInteger(value.longValue(), type) : tf.createInteger(value);
      case Token.Kind.DECIMAL:
        return tf.createDecimal(new BigDecimal(readString()));
      case Token.Kind.DOUBLE:
        return tf.createDouble(in.readDouble());
      case Token.Kind.FLOAT:
        return tf.createFloat(in.readFloat());
      case Token.Kind.HEX_BINARY:
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return tf.createHexBinary(bytes);
      case Token.Kind.DATE_TIME:
        return tf.createDateTime(DateTimeValue.parse(readString()));
      case Token.Kind.DURATION:
      case Token.Kind.YEAR_MONTH_DURATION:
      case Token.Kind.DAY_TIME_DURATION:
        return tf.createDuration(DurationValue.parse(readString()), kind);
      case Token.Kind.TEXT:
        return tf.createText(readString());
      case Token.Kind.COMMENT:
        return tf.createComment(tf.createString(readString()));
      case Token.Kind.PI:
        QNameToken target = tf.createQName(readString());
        return tf.createPI(target, tf.createString(readString()));
      case Token.Kind.BEGIN_DOCUMENT:
        String base = readString();
        String doc = readString();
        return tf.createBeginDocument(base == null ? null : tf.createURI(base), doc == null ? null : tf.createURI(doc));
      case Token.Kind.BEGIN_ELEMENT:
        QNameToken name = readQName();
        XQueryTypeProfile elementType = profile(readString());
        byte nilled = in.readByte();
        int count = in.readInt();
        List<NamespaceBinding> ns = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
          ns.add(tf.createNamespace(readString(), readString()));
        }
        return tf.createBeginElement(name, elementType, count == 0 ? null : BasicTokenFactory.bindings(ns),
            nilled == 0 ? null : tf.createBoolean(nilled == 2), null);
      case Token.Kind.BEGIN_ATTRIBUTE:
        QNameToken attribute = readQName();
        return tf.createBeginAttribute(attribute, profile(readString()));
      case Token.Kind.END_DOCUMENT:
        return tf.createEndDocument();
      case Token.Kind.END_ELEMENT:
        return tf.createEndElement();
      case Token.Kind.END_ATTRIBUTE:
        return tf.createEndAttribute();
      case Token.Kind.BEGIN_TUPLE:
        return BasicTokenFactory.INSTANCE.createBeginTuple();
      case Token.Kind.TUPLE_SEPARATOR:
        return BasicTokenFactory.INSTANCE.createTupleSeparator();
      case Token.Kind.END_TUPLE:
        return BasicTokenFactory.INSTANCE.createEndTuple();
      case Token.Kind.END_PUT:
        return BasicTokenFactory.INSTANCE.createEndPut();
      case Token.Kind.ARRAY_TUPLE:
        Token[] items = new Token[in.readInt()];
        for (int i = 0; i < items.length; i++) {
          items[i] = read(in.readShort());
        }
        return BasicExtendedTokenFactory.INSTANCE.createArrayTuple(items);
      default:
        throw new IOException("unknown token kind " + kind);
    }
  }

  private QNameToken readQName() throws IOException {
    String uri = readString();
    String local = readString();
    return factory.createQName(local, uri, readString());
  }

  private String readString() throws IOException {
    int length = in.readInt();
    if (length < 0) {
      return null;
    }
    byte[] b = new byte[length];
    in.readFully(b);
    return new String(b, StandardCharsets.UTF_8);
  }

  /** The type profile of that name (Clark notation) among the XQueryType constants, or null. */
  static synchronized XQueryTypeProfile profile(String name) {
    if (name == null) {
      return null;
    }
    if (profiles == null) {
      profiles = new HashMap<>();
      for (Field f : XQueryType.class.getFields()) {
        try {
          if (f.getType() == XQueryType.class && Modifier.isStatic(f.getModifiers())) {
            XQueryTypeProfile p = ((XQueryType) f.get(null)).profile();
            QNameToken q = p == null ? null : p.getTypeQName();
            if (q != null) {
              profiles.putIfAbsent(q.canonicalString(), p);
            }
          }
        } catch (IllegalAccessException | RuntimeException e) {
          // not a usable constant
        }
      }
    }
    return profiles.get(name);
  }

  public static class DataInputBinaryStore extends AbstractBinaryStore<java.io.DataInput,java.io.DataOutput> {
    public DataInputBinaryStore() {
    }
  }
}
