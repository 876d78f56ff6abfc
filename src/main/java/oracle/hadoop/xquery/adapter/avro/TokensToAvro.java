/*
 * Converts one XQuery element, given as a token stream, into an Avro value shaped by a fixed
 * schema. convert deflates the stream, and convertDeflated opens it. It reads the element's begin
 * token and its relevant attributes into a ContainerSummary, then dispatches on the schema type.
 * Records, maps and arrays walk their child elements, bind each to a child iterator, summarize it
 * and recurse with the matching subschema. Atomic types replay the begin token with the remaining
 * tokens, atomize them through a reused Data instance, and apply a Cast built lazily once per
 * target type and cached on the instance.
 */
package oracle.hadoop.xquery.adapter.avro;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.exceptions.OXHMessages;
import oracle.hadoop.xquery.util.OXHLogger;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.runtime.node.Data;
import oracle.xml.xquery.runtime.node.DeflateRec;
import oracle.xml.xquery.runtime.strings.StringValue;
import oracle.xml.xquery.runtime.typing.Cast;
import oracle.xml.xquery.runtime.typing.GenericCast;
import oracle.xml.xquery.runtime.util.TokenBuffer;
import oracle.xml.xquery.schema.SimpleXMLValidator;
import oracle.xml.xquery.schema.XMLValidatorFactory;
import oracle.xml.xquery.schema.XMLValidatorUtil;
import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.BeginAttributeToken;
import oracle.xml.xquery.tokens.BeginElementToken;
import oracle.xml.xquery.tokens.BooleanToken;
import oracle.xml.xquery.tokens.DoubleToken;
import oracle.xml.xquery.tokens.FloatToken;
import oracle.xml.xquery.tokens.HexBinaryToken;
import oracle.xml.xquery.tokens.IntegerToken;
import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.tokens.StringToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.util.StringTools;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.ItemIterator;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;
import oracle.xml.xquery.xdbc.util.XQueryLogger;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;

/**
 * Converts Tokens to Avro records using a schema.
 * The set of tokens represents an element
 * with the structure: body = value/nil/entry_list
 * <p>
 * Example 1 (record):
 * <pre>
 *   &lt;value&gt;
 *     &lt;field_1&gt;abc&lt;/field_1&gt;
 *     &lt;field_2&gt;def&lt;/field_2&gt;
 *   &lt;/value&gt;
 * </pre>
 * <p>
 * Example 2 (array):
 * <pre>
 *   &lt;value&gt;
 *     &lt;item&gt;abc&lt;/item&gt;
 *     &lt;item&gt;def&lt;/item&gt;
 *   &lt;/value&gt;
 * </pre>
 * <p>
 * Example 3 (map):
 * <pre>
 *   &lt;value&gt;
 *     &lt;entry key="field_1"&gt;abc&lt;/entry&gt;
 *     &lt;entry key="field_2"&gt;def&lt;/entry&gt;
 *   &lt;/value&gt;
 * </pre>
 */
public final class TokensToAvro {

    private static final XQueryLogger LOG = OXHLogger.DEFAULT;

    /**
     * Element and attribute names matched by the converter: map entries, array items, the key
     * attribute of an entry and the Avro type attribute that selects a union branch.
     */
    private static final QNameToken NAME_ENTRY =
        OXHContext.OXH_NAMESPACE.createQName("entry");
    private static final QNameToken NAME_ITEM =
        OXHContext.OXH_NAMESPACE.createQName("item");
    private static final QNameToken NAME_KEY =
        BasicTokenFactory.INSTANCE.createQName("key");
    private static final QNameToken NAME_TYPE =
        AvroFileParameters.NS_AVRO.createQName("type");

    // Container for attributes of interest
    private static final class ContainerSummary {

        private String m_xsiNilAttr = null;
        private String m_avroTypeAttr = null;
        private String m_keyAttr = null;
        private Token m_begin = null;

        private ContainerSummary() {
        }

        private void setBegin(Token begin) {
            m_begin = begin.materialize();
        }

        private String getNilAttr() {
            return m_xsiNilAttr;
        }

        private void setNilAttr(String xsiNil) {
            m_xsiNilAttr = xsiNil;
        }

        private Token getBegin() {
            return m_begin;
        }

        /**
         * An explicit type attribute wins; otherwise a nil element reports the Avro type name
         * "null", so <f xsi:nil="true"/> under the union ["null","string"] picks the null branch
         * in createUnion.
         */
        private String getAvroType() {
            if(m_avroTypeAttr != null) {
                return m_avroTypeAttr;
            }
            else if(isNull()) { 
                return Schema.Type.NULL.getName();
            }
            else {
                return null;
            }
        }

        private void setAvroType(String type) {
            m_avroTypeAttr = type;
        }

        private String getKey() {
            return m_keyAttr;
        }

        private void setKey(String key) {
            m_keyAttr = key;
        }

        /**
         * Only element begins can be nil; either the token's own nilled flag or an xsi:nil
         * attribute whose text is exactly "true" qualifies, so a value of "1" counts only through
         * the token flag.
         */
        private boolean isNull() {
            if(m_begin != null && m_begin.getKind() == Token.Kind.BEGIN_ELEMENT) {
                BooleanToken nillable = ((BeginElementToken)m_begin).getNilled();
                return ((nillable != null && nillable.getBooleanValue()) ||
                        "true".equals(getNilAttr()));
            }
            return false;
        }
    }

    private final Context m_staticContext;
    private final Schema m_schema;
    private Cast m_floatCast;
    private Cast m_doubleCast;
    private Cast m_intCast;
    private Cast m_longCast;
    private Cast m_booleanCast;
    private Cast m_stringCast;
    private Cast m_hexBinaryCast;
    private SimpleXMLValidator m_validator;
    private Data m_atomizer;

    /**
     * The casts and the atomizer are created on first use and then reused for every conversion by
     * this instance.
     */
    public TokensToAvro(Context staticContext, Schema schema) {
        m_staticContext = staticContext;
        m_schema = schema;
        m_validator =
            XMLValidatorFactory.createSimpleValidator(staticContext.getSchemaManager());
    }

    public Object convert(TokenIterator tokens)
        throws XQueryException {

        tokens = DeflateRec.wrap(tokens);
        return convertDeflated(tokens);
    }

    // Use when the input tokens are deflated
    public Object convertDeflated(TokenIterator tokens)
        throws XQueryException {

        // The iterator is opened here and closed in finally, so a failed conversion still releases
        // it.
        tokens.open();
        try {
            // The summary is null when the stream is empty or does not start with a begin token.
            ContainerSummary summary = consumeSummary(tokens);
            return convert(m_schema, tokens, summary);
        } finally {
            tokens.close();
        }
    }

    /**
     * Consumes the leading begin token and every attribute and separator that follows it, stopping
     * at the first other token and leaving it unread. Attributes other than type, key and xsi:nil
     * are read and discarded. When the first token is not a begin, nothing is consumed.
     */
    private ContainerSummary consumeSummary(TokenIterator tokens)
        throws XQueryException {

        ContainerSummary summary = null;

        if(!tokens.hasNext()) {
            return summary;
        }

        Token begin = tokens.peekNext();

        if(Token.Kind.isBegin(begin.getKind())) {

            summary = new ContainerSummary();
            summary.setBegin(begin.materialize());
            tokens.next();

            while(tokens.hasNext()) {

                Token token = tokens.peekNext();
                int kind = token.getKind();

                if(kind == Token.Kind.SEPARATOR) {
                    tokens.next();
                }
                else if(kind == Token.Kind.BEGIN_ATTRIBUTE) {

                    BeginAttributeToken attr = (BeginAttributeToken)tokens.next();
                    QNameToken qnt = (QNameToken)attr.getQName().asQNameToken().materialize();
                    // Reads the attribute's text from the iterator, leaving it positioned after
                    // the attribute.
                    String value = StringValue.Attribute.getStringValue(tokens);

                    if(NAME_TYPE.equals(qnt)) {
                        summary.setAvroType(value);
                    }
                    else if(NAME_KEY.equals(qnt)) {
                        summary.setKey(value);
                    }
                    else if(XMLValidatorUtil.XSI_NIL.equals(qnt)) {
                        summary.setNilAttr(value);
                    }
                } // BEGIN_ATTRIBUTE
                else {
                    break;
                }
            }
        }

        return summary;
    }

    // Converts an XQuery value (wrapped by the rec)
    // to an Avro object based on the value type.
    private Object convert(Schema type, TokenIterator tokens, ContainerSummary summary)
        throws XQueryException {

        // Dispatch on the schema type alone: NULL returns null without reading any token, and a
        // type not listed here fails with IllegalStateException.
        switch(type.getType()) {

            case RECORD: return createRecord(type, tokens);
            case ARRAY: return createArray(type, tokens);
            case MAP: return createMap(type, tokens);
            case ENUM: return createEnum(type, tokens, summary);
            case UNION: return createUnion(type, tokens, summary);
            case FIXED: return createFixed(type, tokens, summary);
            case INT: return createInt(tokens, summary);
            case LONG: return createLong(tokens, summary);
            case FLOAT: return createFloat(tokens, summary);
            case DOUBLE: return createDouble(tokens, summary);
            case STRING: return createString(tokens, summary);
            case BOOLEAN: return createBoolean(tokens, summary);
            case BYTES: return createBytes(tokens, summary);

            case NULL:
                 return null;

            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Child elements are matched to fields by local name. Non-element items are skipped, and so
     * are elements naming no field, with a warning. Fields with no element keep the record's unset
     * value. A repeated field element overwrites the earlier one.
     */
    private GenericRecord createRecord(Schema type, TokenIterator tokens)
        throws XQueryException {

        GenericData.Record record = new GenericData.Record(type);
        ItemIterator content = new ItemIterator();

        while(tokens.hasNext()) {

            Token token = tokens.peekNext();

            // The parent's end token finishes the record and is left for the caller.
            if(Token.Kind.isEnd(token)) {
                break;
            }
            else if(token.getKind() != Token.Kind.BEGIN_ELEMENT) {
                tokens.skipItems(1);
                continue;
            }

            String fieldName = ((BeginElementToken)token).getQName().getName();
            Schema.Field field = type.getField(fieldName);

            if(field == null) {
                // Produce a warning
                if(LOG.isWarningEnabled()) {
                    LOG.warning(OXHMessages.get(8,
                                                fieldName, type.getFullName()));
                }
                tokens.skipItems(1);
                continue;
            }

            // content covers only the current child; the exhaust below drains what the conversion
            // left, so the outer loop resumes at the next sibling.
            content.bind(tokens);
            content.open();

            // The "xsi:type" attribute can accompany a union
            ContainerSummary summary = consumeSummary(content);
            record.put(fieldName,
                       convert(field.schema(), content, summary));

            content.exhaust();
            content.close();
        }

        return record;
    }

    // Produces Java (String)Map
    private Map<String, Object> createMap(Schema type, TokenIterator tokens)
        throws XQueryException {

        // Keys come from the entry's key attribute text, so any attribute value becomes a string
        // key; a repeated key keeps the last entry.
        Map<String, Object> map = new HashMap<String, Object>();
        ItemIterator content = new ItemIterator();

        while(tokens.hasNext()) {

            Token token = tokens.peekNext();

            if(Token.Kind.isEnd(token)) {
                break;
            }
            else if(token.getKind() != Token.Kind.BEGIN_ELEMENT) {
                tokens.skipItems(1);
                continue;
            }

            BeginElementToken begin = (BeginElementToken)token;
            QNameToken entryName = begin.getQName().asQNameToken();

            // Expected: <entry key="k">v</entry>
            if(!NAME_ENTRY.equals(entryName)) {
                // Produce a warning
                if(LOG.isWarningEnabled()) {
                    LOG.warning(OXHMessages.get(9,
                                                entryName.serialize(), NAME_ENTRY.serialize()));
                }
                tokens.skipItems(1);
                continue;
            }

            // Avro requires a string key,
            // but "key" is not necessarily a string.
            content.bind(tokens);
            content.open();

            // The "xsi:type", "xsi:nil", and "key" attributes may accompany an entry
            ContainerSummary summary = consumeSummary(content);
            // The summary is never null here, because the bound item begins with the element token
            // peeked above.
            String key = summary.getKey();

            // Entries without a key are skipped
            if(key != null) {
                map.put(key, convert(type.getValueType(), content, summary));
            }

            content.exhaust();
            content.close();
        }

        return map;
    }

    private Collection<Object> createArray(Schema type, TokenIterator tokens)
        throws XQueryException {

        // Items are appended in document order; non-item elements are dropped with a warning and
        // never contribute an entry.
        Collection<Object> array = new ArrayList<Object>();
        ItemIterator content = new ItemIterator();

        while(tokens.hasNext()) {

            Token token = tokens.peekNext();

            if(Token.Kind.isEnd(token)) {
                break;
            }
            else if(token.getKind() != Token.Kind.BEGIN_ELEMENT) {
                tokens.skipItems(1);
                continue;
            }

            BeginElementToken begin = (BeginElementToken)token;
            QNameToken itemName = begin.getQName().asQNameToken();

            // Expected: <item>v</item>
            if(!NAME_ITEM.equals(itemName)) {
                // The element is skipped before the warning, which names it by the QName read
                // before the skip.
                tokens.skipItems(1);
                // Produce a warning
                if(LOG.isWarningEnabled()) {
                    LOG.warning(OXHMessages.get(10,
                                                itemName.serialize(),
                                                NAME_ITEM.serialize()));
                }
                continue;
            }

            content.bind(tokens);
            content.open();

            // The "xsi:type" attribute can accompany a union
            ContainerSummary summary = consumeSummary(content);
            array.add(convert(type.getElementType(), content, summary));

            content.exhaust();
            content.close();
        }

        return array;
    }

    /**
     * Branch choice: with a type attribute, the branch whose full name equals it is used, for
     * example type="int" for ["int","string"]. Without one, a single-branch union uses its branch,
     * and a two-branch union containing null uses the non-null branch. Anything else, such as
     * ["int","string"] with no attribute, fails with AVRO0006 and the schema text cut to 50
     * characters.
     */
    private Object createUnion(Schema type,
                               TokenIterator tokens,
                               ContainerSummary summary)
        throws XQueryException {

        List<Schema> types = type.getTypes();
        // The summary may be null when the union value came from an empty stream.
        String xsiType = (summary == null ? null : summary.getAvroType());

        if(xsiType == null) {
            if(types.size() == 1) {
                return convert(types.get(0), tokens, summary);
            }
            else if(types.size() == 2) {
                if(types.get(0).getType() == Schema.Type.NULL) {
                    return convert(types.get(1), tokens, summary);
                }
                if(types.get(1).getType() == Schema.Type.NULL) {
                    return convert(types.get(0), tokens, summary);
                }
            }
        }
        else {
            for(Schema unionType : types) {
                if(xsiType.equals(unionType.getFullName())) {
                    return convert(unionType, tokens, summary);
                }
            }
        }

        throw OXHException.AVRO0006.create(StringTools.truncate(type.toString(true), 50));
    }

    private Object createEnum(Schema type,
                              TokenIterator tokens,
                              ContainerSummary summary)
        throws XQueryException {

        // The symbol is taken as the string value and wrapped as given.
        String symbol = createString(tokens, summary);
        return new GenericData.EnumSymbol(type, symbol);
    }

    private Object createFixed(Schema type,
                               TokenIterator tokens,
                               ContainerSummary summary)
        throws XQueryException {

        // The hexBinary cast is shared by FIXED and BYTES.
        m_hexBinaryCast = getCast(XQueryType.HEXBINARY, m_hexBinaryCast);
        HexBinaryToken toke = (HexBinaryToken)createAtomic(tokens, summary, m_hexBinaryCast);

        // createAtomic can yield null here, and then no Fixed is built.
        if(toke == null) {
            return null;
        }
        else {
            return new GenericData.Fixed(type, toke.getHexBinaryValue());
        }
    }

    private ByteBuffer createBytes(TokenIterator tokens, ContainerSummary summary)
        throws XQueryException {

        m_hexBinaryCast = getCast(XQueryType.HEXBINARY, m_hexBinaryCast);
        HexBinaryToken toke = (HexBinaryToken)createAtomic(tokens, summary, m_hexBinaryCast);
        // The byte array is wrapped, not copied, so the buffer starts at position zero and spans
        // the whole value.
        return ByteBuffer.wrap(toke.getHexBinaryValue());
    }

    private Boolean createBoolean(TokenIterator tokens, ContainerSummary summary)
        throws XQueryException {

        m_booleanCast = getCast(XQueryType.BOOLEAN, m_booleanCast);
        BooleanToken toke = (BooleanToken)createAtomic(tokens, summary, m_booleanCast);
        return toke.getBooleanValue();
    }

    private String createString(TokenIterator tokens, ContainerSummary summary)
        throws XQueryException {

        m_stringCast = getCast(XQueryType.STRING, m_stringCast);
        StringToken toke = (StringToken)createAtomic(tokens, summary, m_stringCast);
        return toke.getStringValue();
    }

    private Integer createInt(TokenIterator tokens, ContainerSummary summary)
        throws XQueryException {

        m_intCast = getCast(XQueryType.INT, m_intCast);
        IntegerToken toke = (IntegerToken)createAtomic(tokens, summary, m_intCast);
        // The value is first cast to xs:int and then narrowed with intValue; createLong does the
        // same with xs:long and longValue.
        return toke.getIntegerValue().intValue();
    }

    private Long createLong(TokenIterator tokens, ContainerSummary summary)
        throws XQueryException {

        m_longCast = getCast(XQueryType.LONG, m_longCast);
        IntegerToken toke = (IntegerToken)createAtomic(tokens, summary, m_longCast);
        return toke.getIntegerValue().longValue();
    }

    private Float createFloat(TokenIterator tokens, ContainerSummary summary)
        throws XQueryException {

        m_floatCast = getCast(XQueryType.FLOAT, m_floatCast);
        FloatToken toke = (FloatToken)createAtomic(tokens, summary, m_floatCast);
        return toke.getFloatValue();
    }

    private Double createDouble(TokenIterator tokens, ContainerSummary summary)
        throws XQueryException {

        m_doubleCast = getCast(XQueryType.DOUBLE, m_doubleCast);
        DoubleToken toke = (DoubleToken)createAtomic(tokens, summary, m_doubleCast);
        return toke.getDoubleValue();
    }

    /**
     * Returns the cached cast if present; every caller stores the result back into its field, so
     * each target type is built once per instance.
     */
    private Cast getCast(XQueryType type, Cast cast) {
        return (cast != null ? cast :
                GenericCast.getCastFor(m_validator,
                                       m_staticContext, BasicTokenFactory.INSTANCE, type));
    }

    /**
     * Rebuilds the element by putting the saved begin token ahead of all remaining tokens, for
     * example the begin of <age>, the text 42 and the end. The atomizer turns this into the typed
     * value, the cast converts its first atomic item (42 to an xs:int), and the result is
     * materialized.
     */
    private Token createAtomic(TokenIterator tokens,
                               ContainerSummary summary, Cast cast)
        throws XQueryException {

        TokenBuffer body = new TokenBuffer();

        if(summary != null) {
            body.add(summary.getBegin());
        }

        // Drains the iterator completely, so the caller's exhaust afterwards has nothing left to
        // skip.
        while(tokens.hasNext()) {
            body.add(tokens.next());
        }

        // A single Data atomizer is kept per instance and given a new producer on each call.
        if(m_atomizer == null) {
            m_atomizer = new Data(null, m_staticContext, null);
            m_atomizer.setTokenFactory(BasicTokenFactory.INSTANCE);
        }

        m_atomizer.setProducer(body.iterator());
        m_atomizer.open();
        Token token = cast.cast((AtomicToken)m_atomizer.next()).materialize();
        m_atomizer.close();

        return token;
    }
}
