/*
 * Turns a JSON text, read with the Jackson streaming parser, into XQuery tokens that describe it
 * as XML. Every JSON value becomes an element: array members and the top-level value are named
 * ITEM, object members ENTRY with an ENTRY_KEY attribute holding the field name, scalars hold a
 * text token followed by a typed atomic token, and null is a nilled empty element. fetchNext
 * drives a state machine over m_state, pulling parser tokens through snext, while the Lite token
 * classes are reusable views that read the parser's current token instead of copying values.
 */
package oracle.hadoop.xquery.adapter.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import oracle.hadoop.xquery.adapter.avro.AvroToTokens;
import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQueryRuntimeSystemException;
import oracle.xml.xquery.iterators.FirstOrderIterator;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.BeginAttributeToken;
import oracle.xml.xquery.tokens.BeginElementToken;
import oracle.xml.xquery.tokens.BooleanToken;
import oracle.xml.xquery.tokens.DecimalToken;
import oracle.xml.xquery.tokens.Identifier;
import oracle.xml.xquery.tokens.IntegerToken;
import oracle.xml.xquery.tokens.NamespaceBindings;
import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.tokens.StringToken;
import oracle.xml.xquery.tokens.TextToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.tokens.UntypedAtomicToken;
import oracle.xml.xquery.tokens.common.BEA_DecimalToken;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.types.XQueryTypeProfile;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.conf.Configuration;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonParser.Feature;
import org.codehaus.jackson.JsonToken;

public class JSONTokenIterator extends FirstOrderIterator
{
  /**
   * Only Jackson parser features whose names start with this prefix can be set from configuration.
   */
  private static final String PARSER_CONFIG_FEATURE_PREFIX = "ALLOW_";

  private static final Feature[] PARSER_CONFIG_FEATURES;
  /**
   * Two parallel rows of property names, upper case then lower case; column i of each row names
   * PARSER_CONFIG_FEATURES[i].
   */
  private static final String[][] PARSER_CONFIG_PROPERTIES;

  static {
    Feature[] features = Feature.values();
    List<Feature> usedFeatures = new ArrayList<Feature>(features.length);
    List<String> upperCaseProps = new ArrayList<String>(features.length);
    List<String> lowerCaseProps = new ArrayList<String>(features.length);

    // For ALLOW_COMMENTS this adds P_JSON_PARSER + "ALLOW_COMMENTS" and P_JSON_PARSER +
    // "allow_comments" at the feature's index.
    for (Feature f : features) {
      final String fname = f.name().toUpperCase();
      if (fname.startsWith(PARSER_CONFIG_FEATURE_PREFIX)) {
        usedFeatures.add(f);
        upperCaseProps.add(JSONFileParameters.P_JSON_PARSER + fname);
        lowerCaseProps.add(JSONFileParameters.P_JSON_PARSER + f.name().toLowerCase());
      }
    }
    PARSER_CONFIG_FEATURES = usedFeatures.toArray(new Feature[usedFeatures.size()]);

    PARSER_CONFIG_PROPERTIES = new String[2][];
    PARSER_CONFIG_PROPERTIES[0] = upperCaseProps.toArray(new String[upperCaseProps.size()]);
    PARSER_CONFIG_PROPERTIES[1] = lowerCaseProps.toArray(new String[lowerCaseProps.size()]);
  } // class init

  private static final TokenFactory TF = BasicTokenFactory.INSTANCE;

  /**
   * ST_KEY to ST_KEY_END emit an object member's key attribute, ST_CONTAINER_TEXT_VALUE to
   * ST_CONTAINER_END emit a scalar's content and end tag, and ST_NEXT reads the next parser token.
   */
  private static final int ST_FIRST                 = 0;
  private static final int ST_NEXT                  = 1;
  private static final int ST_KEY                   = 2;
  private static final int ST_KEY_VALUE             = 3;
  private static final int ST_KEY_END               = 4;
  private static final int ST_CONTAINER_TEXT_VALUE  = 5;
  private static final int ST_CONTAINER_TYPED_VALUE = 6;
  private static final int ST_CONTAINER_END         = 7;
  private static final int ST_DONE                  = 8;

  private InputStream m_inputStream;
  private Reader      m_inputReader;
  private JsonFactory m_jsonFactory;
  private JsonParser  m_parser;
  private int         m_state;
  /**
   * Field name of the member being emitted, null for array members and the top-level value; set by
   * snext on FIELD_NAME and cleared by endKey or by a container skip.
   */
  private String      m_containerKey;

  /**
   * Flyweights: fetchNext returns these same objects again and again, changing only m_tokenKind or
   * the parser position, so a caller keeping a token past the next fetch must materialize it.
   */
  private LiteToken         m_liteToken;
  private LiteKeyValueToken m_containerKeyToken;
  private LiteTextValueToken  m_textValueToken;

  public JSONTokenIterator(Context context, Context staticContext, TokenIterator[] subIters) {
    super(context, staticContext, subIters);
  }

  /**
   * The bound source is read only when fetchNext runs in ST_FIRST, so binding must come before the
   * first fetch after init; binding one kind of source clears the other.
   */
  public void bind(InputStream in)
  {
    m_inputStream = in;
     m_inputReader = null;
  }

  public void bind(Reader in)
  {
    m_inputStream = null;
     m_inputReader = in;
  }

  public void init()
  {
    // The factory and flyweights are created once and reused across init calls; only the state,
    // token kind and key are reset.
    m_state = ST_FIRST;
    if (m_jsonFactory == null) {
      m_jsonFactory = createJsonFactory();
    }

    // LiteToken is object per TokenIterator instance
    if (m_liteToken == null) {
      m_liteToken = new LiteToken();
    }
    m_liteToken.m_tokenKind = 0; // invalid value

    m_containerKey = null;

    // LiteKeyValueToken is object per TokenIterator instance
    if (m_containerKeyToken == null) {
      m_containerKeyToken = new LiteKeyValueToken();
    }

    // LiteTextValueToken is object per TokenIterator instance
    if (m_textValueToken == null) {
      m_textValueToken = new LiteTextValueToken();
    }
  }

  /**
   * Only drops references; nothing here closes the parser or the input, and the factory is also
   * set not to close the source.
   */
  public void deinit()
  {
    m_state = ST_DONE;
    m_inputStream = null;
    m_inputReader = null;
     m_parser = null;
  }

  protected Token fetchNext()
  throws XQueryException {
    try {
      for (;;) {
        switch (m_state) {
          // With sub-iterators the parser is built from the string value of the first item of the
          // first sub-iterator, and an empty sub-iterator ends the sequence at once; otherwise a
          // bound reader is preferred over a bound stream.
          case ST_FIRST:
            if (m_subIters.length > 0) {
              StringToken uri = (StringToken) m_subIters[0].next();
              if (uri == null) {
                m_state = ST_DONE;
                return null;
              }
              // TODO: set encoding ??
              m_parser = m_jsonFactory.createJsonParser(uri.getStringValue());
            } else {
              m_parser = m_inputReader != null ? m_jsonFactory.createJsonParser(m_inputReader) :
                                                 m_jsonFactory.createJsonParser(m_inputStream);
            }
            // No break: the first call falls through to ST_NEXT and returns the first token.
            m_state = ST_NEXT;
          case ST_NEXT:
            return snext();
          case ST_KEY:
            m_state = ST_KEY_VALUE;
            return liteToken(Token.Kind.BEGIN_ATTRIBUTE);
          case ST_KEY_VALUE:
            m_state = ST_KEY_END;
            return m_containerKeyToken;
          case ST_KEY_END:
            return endKey();
          case ST_CONTAINER_TEXT_VALUE:
            m_state = ST_CONTAINER_TYPED_VALUE;
            return liteToken(Token.Kind.TEXT);
          case ST_CONTAINER_TYPED_VALUE:
            return containerTypedValue();
          case ST_CONTAINER_END:
            m_state = ST_NEXT;
            return TF.createEndElement();
          case ST_DONE:
            return null;
        }
        throw new IllegalStateException();
      }
    } catch (IOException ex) {
      throw parseEx(ex);
    }
  }

  /**
   * Runs after the key attribute's value, with the parser still on the member's value: containers
   * return to reading children, scalars go on to their text and typed tokens, and null goes
   * straight to the end tag. Clearing the key names the member's children ITEM unless they carry
   * their own field name.
   */
  private Token endKey() {
    switch (m_parser.getCurrentToken()) {
      case START_ARRAY:
      case START_OBJECT:
        m_state = ST_NEXT;
      break;
      case VALUE_FALSE:
      case VALUE_TRUE:
      case VALUE_NUMBER_FLOAT:
      case VALUE_NUMBER_INT:
      case VALUE_STRING:
        m_state = ST_CONTAINER_TEXT_VALUE;
      break;
      case VALUE_NULL:
        m_state = ST_CONTAINER_END;
      break;
      default:
        throw new IllegalStateException();
    }
    m_containerKey = null;
    return TF.createEndAttribute();
  }

  /**
   * Advances the parser one token, or two for a field name. For {"a":1}: '{' gives an ITEM begin
   * tag in ST_NEXT; FIELD_NAME stores "a" and the recursive call reads 1, returning an ENTRY begin
   * tag with state ST_KEY; '}' later gives an end tag.
   */
  private Token snext()
  throws IOException, XQueryException {
    Token tk;
    JsonToken next = m_parser.nextToken();
    if (next == null) {
      m_state = ST_DONE;
      m_liteToken.m_tokenKind = 0; // invalid value
      return null;
    }
    switch (next) {
      case FIELD_NAME:
        m_containerKey = m_parser.getCurrentName();
        tk = snext();
      break;
      case VALUE_FALSE:
      case VALUE_TRUE:
      case VALUE_NUMBER_FLOAT:
      case VALUE_NUMBER_INT:
      case VALUE_STRING:
        // Keyless scalars go straight to their content; keyed ones emit the key attribute first
        // and reach ST_CONTAINER_TEXT_VALUE through endKey.
        m_state = m_containerKey == null ? ST_CONTAINER_TEXT_VALUE : ST_KEY;
        tk = liteToken(Token.Kind.BEGIN_ELEMENT);
      break;
      case START_ARRAY:
      case START_OBJECT:
        if (m_containerKey == null) {
          m_state = ST_NEXT;
        } else {
          m_state = ST_KEY;
        }
        tk = liteToken(Token.Kind.BEGIN_ELEMENT);
      break;
      case END_ARRAY:
      case END_OBJECT:
        tk = TF.createEndElement();
      break;
      case VALUE_NULL:
        // null becomes an empty element whose getNilled is true; only a keyed null emits the
        // attribute first.
        m_state = m_containerKey == null ? ST_CONTAINER_END : ST_KEY;
        tk = liteToken(Token.Kind.BEGIN_ELEMENT);
      break;
      default:
        throw new IllegalStateException(String.valueOf(next));
    }
    return tk;
  }

  /**
   * Mutates the single shared LiteToken, so any token returned earlier from it now reports the new
   * kind.
   */
  private Token liteToken(short tkKind) {
    m_liteToken.m_tokenKind = tkKind;
    return m_liteToken;
  }

  /**
   * Follows a scalar's text token; the kind tells the consumer which LiteToken getter to read,
   * e.g. JSON 2.5 gives DECIMAL and getDecimalValue reads 2.5 from the parser.
   */
  private Token containerTypedValue()
   throws IOException {
    Token tk;
    m_state = ST_CONTAINER_END;
    switch (m_parser.getCurrentToken()) {
      case VALUE_FALSE:
      case VALUE_TRUE:
        tk = liteToken(Token.Kind.BOOLEAN);
      break;
      case VALUE_NUMBER_INT:
        tk = liteToken(Token.Kind.INTEGER);
      break;
      case VALUE_NUMBER_FLOAT:
        tk = liteToken(Token.Kind.DECIMAL);
      break;
      case VALUE_STRING:
        tk = liteToken(Token.Kind.STRING);
      break; 
      default:
        throw new IllegalStateException();
    }
    return tk;
  }

  private XQueryException parseEx(IOException ex) {
    return OXHException.JSON0001.create(m_sourceLoc, ex, ex.getMessage());
  }

  /**
   * Fast path right after a container's begin tag, when the lite token still has BEGIN_ELEMENT
   * kind and the parser sits on the opening bracket: skipChildren moves to the matching closing
   * bracket and the next snext reads past it, so neither the key attribute nor the end tag is
   * emitted.
   */
  public final void doSkip() throws XQueryException {
    if (m_liteToken.m_tokenKind == Token.Kind.BEGIN_ELEMENT &&
        (m_parser.getCurrentToken() == JsonToken.START_ARRAY ||
         m_parser.getCurrentToken() == JsonToken.START_OBJECT)) {
      try {
        m_parser.skipChildren();
        m_state = ST_NEXT;
        // A skipped keyed container never reaches endKey, which would have cleared its key.
        m_containerKey = null;
      } catch (IOException ex) {
        throw parseEx(ex);
      }
    } else {
      defaultSkipToNextNode();
    }
  }

  private JsonFactory createJsonFactory() {
    return createJsonFactory(OXHContext.get(m_context, false));
  }

  /**
   * For each configurable feature the upper-case property is checked before the lower-case one,
   * and the first present sets the feature, with the Jackson default as boolean fallback. With a
   * null context only the enforced settings below apply, and they override any configured value.
   */
  public static JsonFactory createJsonFactory(OXHContext ctx)
  {
    final JsonFactory jsonFactory = new JsonFactory();
    if (ctx != null) {
      // apply settings of a context before overwriting them with internal ones
      Configuration conf = ctx.getConfiguration().getHadoopConfiguration();

      for (int i = 0; i < PARSER_CONFIG_FEATURES.length; ++i) {
        Feature fe = PARSER_CONFIG_FEATURES[i];
        search:
        for (String[] propertyPerCaseStyle : PARSER_CONFIG_PROPERTIES) {
          String p = propertyPerCaseStyle[i];
          // getRaw only tests presence, so a property set to false still stops the search.
          if (conf.getRaw(p) != null) {
            jsonFactory.configure(fe, conf.getBoolean(p, fe.enabledByDefault()));
            break search;
          }
        }
      }
    }

    // override configuration with enforced default
    jsonFactory.configure(Feature.CANONICALIZE_FIELD_NAMES, true);

    jsonFactory.configure(Feature.INTERN_FIELD_NAMES, false);

    // the parser does not close the input source
    jsonFactory.configure(Feature.AUTO_CLOSE_SOURCE, false);

    return jsonFactory;
  }

  /**
   * One flyweight for every element, attribute, text and atomic token emitted; getKind returns
   * what liteToken last set, and values are read live from the parser, valid only until it
   * advances.
   */
  private final class LiteToken
    implements BeginElementToken, BeginAttributeToken, TextToken,
    StringToken, BooleanToken, DecimalToken, IntegerToken
  {
    private short m_tokenKind;

    @Override
    public short getKind() { return m_tokenKind; }

    @Override
    public Identifier getID() { return null; }

    /**
     * Only begin tags report nilled, true exactly when the parser sits on a JSON null.
     */
    @Override
    public BooleanToken getNilled() {
      switch (m_tokenKind) {
        case Token.Kind.BEGIN_ELEMENT:
          return TF.createBoolean(m_parser.getCurrentToken() == JsonToken.VALUE_NULL);
        default:
          return null;
      }
    }

    @Override
    public QNameToken getTypeQName() {
      return getTypeProfile().getTypeQName();
    }

    @Override
    public XQueryTypeProfile getTypeProfile() {
      switch (getKind()) {
        case Token.Kind.BEGIN_ELEMENT:
          return XQueryType.ANYTYPE.profile();
        case Token.Kind.BEGIN_ATTRIBUTE:
          return XQueryType.STRING.profile();
        case Token.Kind.TEXT:
          return XQueryType.UNTYPEDATOMIC.profile();
        case Token.Kind.BOOLEAN:
          return XQueryType.BOOLEAN.profile();
        case Token.Kind.STRING:
          return XQueryType.STRING.profile();
        case Token.Kind.INTEGER:
          return XQueryType.INTEGER.profile();
        case Token.Kind.DECIMAL:
          return XQueryType.DECIMAL.profile();
        default:
          throw new IllegalStateException();
      }
    }

    /**
     * Copies the current kind and parser value into independent factory tokens.
     */
    @Override
    public Token materialize() {
      switch (getKind()) {
        case Token.Kind.BEGIN_ELEMENT:
          return TF.createBeginElement(getQName(), getTypeProfile(), getAuxNamespaces(), getNilled(), getID());
        case Token.Kind.BEGIN_ATTRIBUTE:
          return TF.createBeginAttribute(getQName(), getTypeProfile());
        case Token.Kind.TEXT:
          return TF.createText(serialize());
        case Token.Kind.BOOLEAN:
          return TF.createBoolean(getBooleanValue());
        case Token.Kind.STRING:
          return TF.createString(getStringValue());
        case Token.Kind.INTEGER:
          return TF.createInteger(getIntegerValue());
        case Token.Kind.DECIMAL:
          return TF.createDecimal(getDecimalValue());
        default:
          throw new IllegalStateException();
      }
    }

    /**
     * Depends on m_containerKey at call time: an element is ENTRY while a field name is held and
     * ITEM otherwise.
     */
    @Override
    public QNameToken getQName() {
      if (m_tokenKind == Token.Kind.BEGIN_ATTRIBUTE) {
        return AvroToTokens.ENTRY_KEY;
      } else if (m_containerKey == null) {
        return AvroToTokens.ITEM;
     } else {
        return AvroToTokens.ENTRY;
      }
    }

    public NamespaceBindings getAuxNamespaces() {
      return null;
    }

    @Override
    public final String serialize() {
      return serialize(false);
    }

    /**
     * Text of the current scalar; numberFormat only reaches the decimal serializer. An integer 42
     * gives "42", true gives "true", and any non-scalar position throws.
     */
    public String serialize(boolean numberFormat) {
      final String result;
      switch (m_parser.getCurrentToken()) {
        case VALUE_FALSE:
        case VALUE_TRUE:
          result = getBooleanValue() ? "true" : "false";
        break;
        case VALUE_NUMBER_FLOAT:
          result = BEA_DecimalToken.serialize(getDecimalValue(), numberFormat);
        break;
        case VALUE_NUMBER_INT:
          result = getIntegerValue().toString();
        break;
        case VALUE_STRING:
          result = getStringValue();
        break;
        default:
          throw new IllegalStateException();
      }
      return result;
    }

    @Override
    public String getStringValue() {
      try {
        return m_parser.getText();
      } catch (IOException ex) {
        throw new XQueryRuntimeSystemException(parseEx(ex));
      }
    }

    public int length() {
      return serialize().length();
    }

    public char charAt(int index) {
      return serialize().charAt(index);
    }

    public CharSequence subSequence(int start, int end) {
      return serialize().subSequence(start, end);
    }

    @Override
    public String toString() {
      return serialize();
    }

    public UntypedAtomicToken getContent() {
      return m_textValueToken;
    }

    public StringToken getInfoSetTypeName() {
      return null;
    }

    @Override
    public boolean getBooleanValue() {
      return m_parser.getCurrentToken() == JsonToken.VALUE_TRUE;
    }

    @Override
    public BigInteger getIntegerValue() {
      try {
        return m_parser.getBigIntegerValue();
      } catch (IOException ex) {
        throw new XQueryRuntimeSystemException(parseEx(ex));
      }
    }

    /**
     * BigInteger.longValue keeps only the low 64 bits, so 2^64 + 5 yields 5 without error.
     */
    public long longValue() {
      return getIntegerValue().longValue();
    }

    public boolean isLong() { return false; }

    /**
     * Throws the checked JSON0001 error, while the getters without a throws clause wrap it in
     * XQueryRuntimeSystemException.
     */
    @Override
    public long longValueExact() throws XQueryException {
      try {
        return m_parser.getLongValue();
      } catch (IOException ex) {
        throw parseEx(ex);
      }
    }

    @Override
    public BigDecimal getDecimalValue() {
      try {
        return m_parser.getDecimalValue();
      } catch (IOException ex) {
        throw new XQueryRuntimeSystemException(parseEx(ex));
      }
    }
  } // LiteToken

  /**
   * String view of m_containerKey used as the key attribute's value; it holds the field name only
   * until endKey clears it on the next fetch.
   */
  private final class LiteKeyValueToken implements StringToken {
    @Override
    public String serialize() {
      return serialize(false);
    }
 
    public String serialize(boolean numberFormat) {
      return m_containerKey;
    }

    @Override
    public short getKind() {
      return Token.Kind.STRING;
    }

    @Override
    public QNameToken getTypeQName() {
      return getTypeProfile().getTypeQName();
    }

    @Override
    public XQueryTypeProfile getTypeProfile() {
      return XQueryType.STRING.profile();
    }

    @Override
    public Token materialize() {
      return TF.createString(m_containerKey);
    }

    @Override
    public String getStringValue() {
      return m_containerKey;
    }

    public int length() {
      return getStringValue().length();
    } 

    public char charAt(int index) {
      return getStringValue().charAt(index);
    }

    public CharSequence subSequence(int start, int end) {
      return getStringValue().subSequence(start, end);
    }

    @Override
    public String toString() {
      return getStringValue();
    }
  } // LiteKeyValueToken

  // simple UntypedAtomicToken
  private final class LiteTextValueToken implements UntypedAtomicToken {
    /**
     * Delegates to LiteToken.serialize, so the untyped text follows the parser's current scalar.
     */
    public final String serialize() {
      return serialize(false);
    }
 
    public String serialize(boolean numberFormat) {
      return m_liteToken.serialize(numberFormat);
    }

    @Override
    public short getKind() {
      return Token.Kind.UNTYPED_ATOMIC;
    }

    @Override
    public QNameToken getTypeQName() {
      return getTypeProfile().getTypeQName();
    }

    public XQueryTypeProfile getTypeProfile() {
      return XQueryType.UNTYPEDATOMIC.profile();
    }

    @Override
    public Token materialize() {
      return TF.createUntypedAtomic(serialize());
    }

    public String getStringValue() {
      return serialize();
    }

    public int getLength() {
      return serialize().length();
    }

    public char[] getUntypedAtomicValue() {
      return serialize().toCharArray();
    }

    public int length() {
      return getStringValue().length();
    } 

    public char charAt(int index) {
      return getStringValue().charAt(index);
    }

    public CharSequence subSequence(int start, int end) {
      return getStringValue().subSequence(start, end);
    }

    @Override
    public String toString() {
      return getStringValue();
    }
  } // LiteTextValueToken
} // JSONTokenIterator
