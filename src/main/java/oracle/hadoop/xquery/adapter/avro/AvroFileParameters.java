package oracle.hadoop.xquery.adapter.avro;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHFileParameters;
import oracle.hadoop.xquery.adapter.kvstore.KVStoreContext;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.operators.OXHOperatorKind;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.resolvers.XQueryEntityResolverTools;
import oracle.xml.xquery.runtime.sequences.UnparsedText;
import oracle.xml.xquery.runtime.uri.AnyURI;
import oracle.xml.xquery.tokens.IntegerToken;
import oracle.xml.xquery.tokens.StringToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.util.FileUtils;
import oracle.xml.xquery.util.Namespace;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;
import oracle.xml.xquery.xqjimpl.OXQCAnnotations;

import org.apache.avro.Schema;
import org.apache.avro.SchemaParseException;

//--------------------------------------------------------------------------------------

/**
 * AvroFileParameters captures parameters from the OXH:AVRO_FILE pragma.
 * <p/>
 */
public final class AvroFileParameters extends OXHFileParameters {
    /**
     * Standard namespace
     */
    public static final Namespace NS_AVRO = OXHDataFormat.AVRO.getNamespaces()[0];
    /**
     * Avro Annotations (extensions to the standard OXH annotations)
     */
    private static final QName ANN_FILE = NS_AVRO.createJavaQName("file");
    private static final QName ANN_SPLIT_MIN = NS_AVRO.createJavaQName("split-min");
    private static final QName ANN_SPLIT_MAX = NS_AVRO.createJavaQName("split-max");
    private static final QName ANN_SCHEMA = NS_AVRO.createJavaQName("schema");
    private static final QName ANN_SCHEMA_FILE = NS_AVRO.createJavaQName("schema-file");
    // kvstore imports its QNames from this class:
    public static final QName ANN_SCHEMA_KV = NS_AVRO.createJavaQName("schema-kv");
    private static final QName ANN_COMPRESS = NS_AVRO.createJavaQName("compress");
    /**
     * These two names are only job-parameter keys, written by saveMaster and read back by
     * loadWorker. They are kept as strings and left out of ANN_RECOGNIZED because they are never
     * annotations.
     */
    private static final String ANN_COMPRESS_CODEC =
            NS_AVRO.createJavaQName("compress-codec").toString();
    private static final String ANN_COMPRESS_LEVEL =
            NS_AVRO.createJavaQName("compress-level").toString();

    /**
     * isRecognizedAnnotation answers from this list alone, so any new Avro annotation must be
     * added here as well.
     */
    private static final List<QName> ANN_RECOGNIZED = Arrays.asList(
            ANN_FILE, ANN_SPLIT_MIN, ANN_SPLIT_MAX, ANN_COMPRESS,
            ANN_SCHEMA, ANN_SCHEMA_FILE, ANN_SCHEMA_KV);

    // method name used in OXH PLS
    public static final String METHOD_AVRO_XML = "avroxml";

    private String m_avroSchema;
    private OXHOperatorKind m_opKind;
    private String m_codec;
    private Integer m_compressionLevel;

    /**
     * opKind decides whether a schema is mandatory and whether compression is allowed. The
     * superclass gets the split and file annotation names.
     */
    AvroFileParameters(OXHOperatorKind opKind) {
        super(ANN_SPLIT_MIN, ANN_SPLIT_MAX, ANN_FILE);
        m_opKind = opKind;
    }

    /**
     * Captures AVRO annotations on client
     *
     * @param annName            OXH annotation
     * @param anns               annotation collections
     * @param operator           annotation source operator
     * @param kind               OXH pragma
     * @param con                OXH configuration from the Main statement
     * @throws XQueryException
     */
    @Override
    public void loadMaster(
            QName annName,
            OXQCAnnotations anns,
            Operator operator,
            OXHOperatorKind kind,
            OXHConfiguration con) throws XQueryException {
        // Capture generic pragma parameters
        super.loadMaster(annName, anns, operator, kind, con);

        // Check method
        String method = anns.getString(annName);
        // The method string must be exactly "avroxml". Any other value, or none, raises OXH0005.
        if (!METHOD_AVRO_XML.equals(method)) {
            throw OXHException.OXH0005.create(
                    anns.getSourceLoc(annName), method);
        }

        // Capture schema now, while we still have access to a non-global context
        m_avroSchema = loadSchemaMaster(anns, operator);

        // PUT requires a schema
        if (m_opKind == OXHOperatorKind.PUT && m_avroSchema == null) {
            // Only PUT requires a schema. For other kinds a missing schema leaves m_avroSchema
            // null.
            throw OXHException.AVRO0002.create(operator.getSourceLocation());
        }

        // Compression (only allowed for PUT; unspecified means no compression)
        if (anns.hasAnnotation(ANN_COMPRESS)) {
            // Giving compress on anything but PUT is reported as an invalid annotation, the same
            // error as a malformed compress argument.
            if (m_opKind != OXHOperatorKind.PUT) {
                throw OXHException.OXH0006.create(
                        anns.getSourceLoc(ANN_COMPRESS), ANN_COMPRESS.toString());
            }
            loadCompressionMaster(anns);
        }
    }

    /**
     * The first argument must be a string codec name. An optional integer level 1..9 is read only
     * for "deflate". For other codecs, and for extra arguments, nothing more is read.
     */
    private void loadCompressionMaster(OXQCAnnotations anns) throws XQueryException {
        TokenIterator codecArgs = anns.getOne(ANN_COMPRESS).getBuffer().iterator();
        codecArgs.open();
        Token arg;
        if ((arg = codecArgs.next()) == null || arg.getKind() != Token.Kind.STRING) {
            codecArgs.close();
            throw OXHException.OXH0006.create(anns.getSourceLoc(ANN_COMPRESS), ANN_COMPRESS.toString());
        }
        m_codec = ((StringToken) arg).getStringValue();
        if ("deflate".equals(m_codec)) {
            // Check for optional compression level
            if ((arg = codecArgs.next()) != null && arg.getKind() == Token.Kind.INTEGER) {
                BigInteger level = ((IntegerToken)arg).getIntegerValue();
                // bitLength is checked first because longValue keeps only the low 64 bits. For
                // example, 2^64+5 would otherwise read as 5 and pass the range check.
                if (level.bitLength() > 63 || level.longValue() < 1 || level.longValue() > 9) {
                    codecArgs.close();
                    throw OXHException.OXH0006.create(anns.getSourceLoc(ANN_COMPRESS), ANN_COMPRESS.toString());
                }
                m_compressionLevel = level.intValue();
            }
        }
        codecArgs.close();
    }

    /**
     * Obtain the AVRO schema from the annotations, if possible.
     * Note that the schema must be set on the master for PUT.
     *
     * See OXH PLS spec for supported formats of AVRO_* annotations.
     *
     * @param anns annotations
     * @return the schema
     * @throws XQueryException
     */
    private String loadSchemaMaster(OXQCAnnotations anns,
                                    Operator operator) throws XQueryException {
        // Sources are tried in order: schema, then schema-file, then schema-kv. The first one
        // present wins and the rest are not looked at.
        List<String> names;
        if ((names = getOneOrTwoStrings(anns, ANN_SCHEMA)) != null) {
            // An optional second string names a type to select from the parsed schema.
            String name2 = names.size() > 1 ?  names.get(1) : null;
            return getSchema(names.get(0), name2, anns.getSourceLoc(ANN_SCHEMA));
        }

        Context context = operator.getContext();

        if ((names = getOneOrTwoStrings(anns, ANN_SCHEMA_FILE)) != null) {
            String schemaUri = names.get(0);
            // A relative schema-file URI is resolved against the base URI of the operator's
            // context before it is read.
            AnyURI uri = new AnyURI(schemaUri);
            AnyURI curUri = uri.resolveAgainstBaseURI(context);
            String curStr = curUri.serialize();
            UnparsedText.TextResource schemaRes =
                UnparsedText.resolveText(curStr, null, context, null, null);
            String schema;
            try {
                schema = FileUtils.slurpReader(schemaRes.getReader());
            }
            catch (IOException e) {
                // The error reports the URI as written in the annotation, not the resolved one.
                throw OXHException.AVRO0003.create(anns.getSourceLoc(ANN_SCHEMA_FILE), e, schemaUri);
            }
            finally {
                // The resolved entity is closed whether or not the read succeeded.
                XQueryEntityResolverTools.closeResources(schemaRes.getEntity());
            }
            String name2 = names.size() > 1 ? names.get(1) : null;
            return getSchema(schema, name2, anns.getSourceLoc(ANN_SCHEMA_FILE));
        }

        String schemaKv = anns.getString(ANN_SCHEMA_KV);
        if (schemaKv != null) {
            // A kv-store schema is used whole. There is no named-type selection for it.
            return KVStoreContext.getKVStoreSchema(
                    schemaKv, OXHContext.get(operator.getContext()), anns.getSourceLoc(ANN_SCHEMA_KV)).toString();
        }

        return null;
    }

    /**
     * Parse the given schema, optionally selecting a named type out of the schema
     * @param schema
     * @param name optional type name
     * @return either the parsed schema or the named type as a schema
     * @throws XQueryException
     */
    private String getSchema(String schema,
                             String name,
                             XQuerySourceLocation sloc) throws XQueryException {
        // The same parser instance is used for getTypes, so the lookup sees every named type
        // registered while parsing this schema, nested ones included.
        Schema.Parser parser = new Schema.Parser();
        Schema s;
        try {
            s = parser.parse(schema);
        } catch (SchemaParseException e) {
            throw OXHException.AVRO0001.create(sloc, e, e.getMessage());
        }

        if (name == null) {
            // The result is returned re-serialized as a string so it can be put into the job
            // parameters and parsed again later.
            return s.toString();
        }

        Schema n = parser.getTypes().get(name);
        if (n == null) {
            // An unknown type name is an error. It never falls back to the whole schema.
            throw OXHException.AVRO0004.create(sloc, name);
        }

        return n.toString();
    }

    /**
     * Obtain one or two strings from the given annotation.
     * @param anns
     * @param name
     * @return A list of strings from the annotation, or null if the annotation is absent
     * @throws XQueryException
     */
    private List<String> getOneOrTwoStrings(OXQCAnnotations anns, QName name) throws XQueryException {
        OXQCAnnotations.Annotation ann = anns.getOne(name);
        if (ann == null) {
            return null;
        }

        // Every token must be a string, and there must be one or two of them. Anything else raises
        // AVRO0005.
        TokenIterator buffer = ann.getBuffer().iterator();

        List<String> result = new ArrayList<String>();
        buffer.open();
        while (buffer.hasNext()) {
            Token next = buffer.next();
            if (next.getKind() == Token.Kind.STRING) {
                result.add(((StringToken) next).getStringValue());
            } else {
                throw OXHException.AVRO0005.create(anns.getSourceLoc(name), name);
            }
        }
        buffer.close();

        if (result.size() == 0 || result.size() > 2) {
            throw OXHException.AVRO0005.create(anns.getSourceLoc(name), name);
        }

        return result;
    }

    /**
     * Save local state in the job parameters.
     *
     * @param params Job parameters
     */
    public void saveMaster(Properties params) {
        super.saveMaster(params);
        // Only values that are set are written, so loadWorker reads null for the absent ones.
        // These keys must match the ones read in loadWorker.
        if (m_avroSchema != null) {
            params.put(ANN_SCHEMA.toString(), this.m_avroSchema);
        }
        if (m_codec != null) {
            params.put(ANN_COMPRESS_CODEC, m_codec);
        }
        if (m_compressionLevel != null) {
            params.put(ANN_COMPRESS_LEVEL, String.valueOf(m_compressionLevel));
        }
    }

    /**
     * Load local state from the job parameters.
     *
     * @param params Job parameters
     *
     * @throws XQueryException
     */
    public void loadWorker(Properties params, OXHConfiguration config) throws XQueryException {
        super.loadWorker(params, config);
        m_avroSchema = params.getProperty(ANN_SCHEMA.toString());
        m_codec = params.getProperty(ANN_COMPRESS_CODEC);
        String level = params.getProperty(ANN_COMPRESS_LEVEL);
        if (level != null) {
            // The level was written with String.valueOf, so this parses it back, for example "6"
            // becomes 6.
            m_compressionLevel = Integer.valueOf(level);
        }
    }

    /**
     * @return the avro schema
     */
    public String getAvroSchema() {
        return m_avroSchema;
    }


    public String getCodec() {
        return m_codec;
    }

    public Integer getCompressionLevel() {
        return m_compressionLevel;
    }

    /**
     * Returns true if the given annotation is recognized by the adapter.
     *
     * @param qn QName of the annotation
     * @return true if recognized
     */
    protected boolean isRecognizedAnnotation(QName qn) {
        return ANN_RECOGNIZED.contains(qn);
    }

    public String getMethod() {
        return METHOD_AVRO_XML;
    }
}
