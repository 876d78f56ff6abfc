/*
 * Turns one generic Avro value, guided by its schema, into XML tokens held in a new in-memory
 * store. The static convert builds the store and its handler, opens one document and one root item
 * element, and lets avroElement recurse through the value. avroElement resolves unions, adds key
 * and type attributes, walks into records, maps and arrays, and sends each scalar to atomic, which
 * writes both its text and its typed value. The type-attribute mode is read once from a system
 * property when the class loads.
 */
package oracle.hadoop.xquery.adapter.avro;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import oracle.hadoop.xquery.context.OXHContext;
import oracle.xml.xquery.context.NamespaceContext;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.runtime.uri.AnyURI;
import oracle.xml.xquery.store.DataSourceIdManager;
import oracle.xml.xquery.storeimpl.adv.AdvMutableSource;
import oracle.xml.xquery.storeimpl.adv.AdvSource;
import oracle.xml.xquery.storeimpl.adv.AdvStoreElementToken;
import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.tokens.URIToken;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericEnumSymbol;
import org.apache.avro.generic.GenericFixed;
import org.apache.avro.generic.GenericRecord;

//--------------------------------------------------------------------------------------
/**
 * Converts generic avro structures into XML tokens.
 * <ul>
 * <li> Records become elements with one child element per field; map entries become
 *   {@code entry} elements with a {@code key} attribute; array members become {@code item} elements.
 * <li> Unions are resolved to the branch matching the value.
 * <li> TYPING: {@code @avro:type} is only written for complex unions, unless the
 *   {@code oracle.hadoop.xquery.adapter.avro.TypeAttributeMode} system property selects otherwise.
 * </ul>
 */
public final class AvroToTokens {


    /**
     * NONE writes no avro:type attribute, UNIONS writes it only on values of complex unions, ALL
     * writes it on every element.
     */
    private enum TypeAttributeMode { NONE, UNIONS, ALL }

    /**
     * valueOf is case-sensitive, so a property value other than the three constant names throws
     * IllegalArgumentException and class initialization fails.
     */
    private static TypeAttributeMode
        TYPE_ATTRIBUTE_MODE =
            TypeAttributeMode.valueOf(
                System.getProperty("oracle.hadoop.xquery.adapter.avro.TypeAttributeMode",
                                   TypeAttributeMode.UNIONS.toString()));

    private static final TokenFactory TF = BasicTokenFactory.INSTANCE;

    public static final QNameToken ENTRY = OXHContext.OXH_NAMESPACE.createQName("entry");
    public static final QNameToken ENTRY_KEY = TF.createQName("key");
    public static final QNameToken AVRO_TYPE = AvroFileParameters.NS_AVRO.createQName("type");
    public static final QNameToken ITEM = OXHContext.OXH_NAMESPACE.createQName("item");

    /**
     * This context is passed to every beginElement; the static block registers the OXH namespace,
     * in which ENTRY and ITEM are created.
     */
    private static final NamespaceContext NS_CTX = NamespaceContext.newInstance(null, 1);

    static {
        NS_CTX.addNamespace(OXHContext.OXH_NAMESPACE);
    }

    /**
     * Receives all begin, end, attribute and text events; they must be issued in properly nested
     * order, and attributes only right after their beginElement.
     */
    AdvSource.AdvTokenHandler handler;

    private AvroToTokens(AdvSource.AdvTokenHandler handler) {
        this.handler = handler;
    }

    /**
     * Each call makes its own id manager and mutable source, so documents never share a store. A
     * null docName gives the source no URI and the document no name token. The result iterates the
     * one document whose root element is ITEM.
     */
    public static TokenIterator convert(Object avro, Schema schema, String docName) throws XQueryException {
        DataSourceIdManager idm = new DataSourceIdManager();
        AdvMutableSource avroSource =
            new AdvMutableSource(idm, idm.create(), docName != null ? new AnyURI(docName) : null);

        return new AvroToTokens(avroSource.getHandler()).convert(avro, schema, ITEM, docName).getSource(false);
    }

    private AdvStoreElementToken convert(Object avro, Schema schema, QNameToken root, String docName) throws XQueryException {
        URIToken docNameTok = null;
        if (docName != null) {
            docNameTok = TF.createURI(docName);
        }
        // The begin and end document events bracket exactly the single root element built between
        // them.
        handler.beginDocument(docNameTok, docNameTok);

        AdvStoreElementToken element = avroElement(avro, schema, root, null);

        handler.endDocument();

        return element;
    }

    /**
     * entryKey is non-null only for map values, where it becomes the key attribute; records and
     * arrays pass null.
     */
    private AdvStoreElementToken avroElement(Object avro, Schema schema, QNameToken name, String entryKey)
        throws XQueryException {

        Schema.Type type = schema.getType();

        boolean complexUnion = false;

        // Unwrap union
        if (type == Schema.Type.UNION) {
            // resolveUnion picks the branch that fits the runtime value; for ["null","string"] and
            // a string value it returns 1, so the element is built from the string schema and
            // complexUnion is false.
            int unionIdx = GenericData.get().resolveUnion(schema, avro);
            List<Schema> possibles = schema.getTypes();
            complexUnion = isComplexUnion(possibles);
            schema = possibles.get(unionIdx);
            type = schema.getType();
        }

        // The flag is true only when the resolved type is NULL, and the NULL case below then
        // writes no content.
        AdvStoreElementToken element =  handler.beginElement(name, XQueryType.ANYTYPE.profile(), NS_CTX,
                type == Schema.Type.NULL);

        if (entryKey != null) {
            handler.attribute(ENTRY_KEY, null, TF.createString(entryKey));
        }

        // Write the AVRO type name always in ALL mode, or for complex unions in UNIONS mode
        if (TYPE_ATTRIBUTE_MODE == TypeAttributeMode.ALL ||
            (TYPE_ATTRIBUTE_MODE == TypeAttributeMode.UNIONS && complexUnion)) {
            handler.attribute(AVRO_TYPE, null, TF.createString(schema.getFullName()));
        }

        // Content
        switch (type) {
            // Fields follow schema order and are read by position, each becoming a child element
            // named after the field.
            case RECORD: {
                GenericRecord record = (GenericRecord) avro;
                for (Schema.Field field : schema.getFields()) {
                    String fieldName = field.name();
                    avroElement(record.get(field.pos()), field.schema(), TF.createQName(fieldName), null);
                }
                break;
            }
            case MAP: {
                Map<?, ?> map = (Map<?, ?>)avro;
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    // toString is needed because generic map keys may be Avro Utf8 objects rather
                    // than String.
                    String key = entry.getKey().toString();
                    avroElement(entry.getValue(), schema.getValueType(), ENTRY, key);
                }
                break;
            }
            case ARRAY: {
                Collection<?> array = (Collection<?>)avro;
                for (Object item : array) {
                    avroElement(item, schema.getElementType(), ITEM, null);
                }
                break;
            }
            case STRING:
                // The CharSequence cast accepts both String and Utf8 values.
                atomic(TF.createString((CharSequence) avro), element);
                break;
            case BOOLEAN:
                atomic(TF.createBoolean((Boolean)avro), element);
                break;
            case DOUBLE:
                atomic(TF.createDouble((Double)avro), element);
                break;
            case FLOAT:
                atomic(TF.createFloat((Float)avro), element);
                break;
            case LONG:
                // LONG and INT keep separate XQuery type profiles, so the typed values stay
                // xs:long and xs:int.
                atomic(TF.createInteger((Long)avro, XQueryType.LONG.profile()), element);
                break;
            case INT:
                atomic(TF.createInteger((Integer)avro, XQueryType.INT.profile()), element);
                break;
            case BYTES: {
                // Bytes may arrive either as byte[] or as ByteBuffer, and both are accepted. Only a
                // buffer's remaining bytes are the value: a reused buffer holds stale bytes past them.
                byte[] bytes;
                if (avro.getClass() == byte[].class) {
                    bytes = (byte[])avro;
                } else {
                    // duplicate leaves the caller's buffer position untouched; with position 4 and
                    // limit 10, six bytes are copied.
                    ByteBuffer buffer = ((ByteBuffer) avro).duplicate();
                    bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);
                }
                atomic(TF.createHexBinary(bytes), element);
                break;
            }
            case FIXED: {
                GenericFixed fixed = (GenericFixed)avro;
                // The hex binary holds exactly the fixed type's declared number of bytes.
                atomic(TF.createHexBinary(fixed.bytes()), element);
                break;
            }
            case ENUM: {
                GenericEnumSymbol enumSym = (GenericEnumSymbol)avro;
                atomic(TF.createString(enumSym.toString()), element);
                break;
            }
            case NULL:
                break;
            default:
                // Every other Schema.Type is handled above, so only UNION can reach here, when the
                // branch chosen from a union is itself a union.
                throw new IllegalStateException(type.toString());
        }

        handler.endElement();
        return element;
    }

    /**
     * A union is complex when it is more than an optional value: ["null","int"] gives false,
     * ["int","string"] gives true, ["null","int","string"] gives true, and a single branch gives
     * false.
     */
    public static boolean isComplexUnion(List<Schema> types) {
        if (types.size() < 2) return false;
        if (types.size() == 2) {
            return !(types.get(0).getType() == Schema.Type.NULL ||
                types.get(1).getType() == Schema.Type.NULL);
        }
        return true;
    }

    /**
     * The serialized lexical form becomes the element's text while the typed token is attached as
     * its value, so the element carries both.
     */
    private void atomic(AtomicToken tok, AdvStoreElementToken element) {
        handler.text(tok.serialize().toCharArray());
        element.addValue(tok);
    }
}
