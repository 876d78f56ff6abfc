/*
 * Holds the per-operator metadata for an external function: an identifier, the operator, the
 * signature it matched, its kind, data format, serde factory and parameters. create derives the
 * identifier first, loads parameters either from annotations (master) or from configuration looked
 * up by that identifier (worker), and then picks the implemented signature from candidates that
 * depend on those parameters. Instances are later recovered through get, from an update type's
 * extension or from the operator's external implementation details. parseOperatorId returns a
 * tokenizer that must be read by getOperatorArityFromId before getOperatorNameFromId, because both
 * consume tokens from it in that order.
 */
package oracle.hadoop.xquery.operators;

import java.net.URI;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHDataFormat.SerDeFactory;
import oracle.hadoop.xquery.adapter.OXHFileParameters;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.xml.xquery.compiler.CompilerTools;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.ExternalImplementationDetails;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.schema.xmlbeans.XMLBeansUtil;
import oracle.xml.xquery.tokens.common.BEA_HexBinaryToken;
import oracle.xml.xquery.types.XQueryUpdateType;
import oracle.xml.xquery.util.IOTools;
import oracle.xml.xquery.xqjimpl.OXQCAnnotations;

public final class OXHImplementationDetails {

    public static final String OXH_INTERNAL_PREFIX =
                        OXHContext.OXH_NAMESPACE.prefix().toUpperCase() + 'I';

    /**
     * Ids are split on this separator, so it must not occur in the decimal arity or in the
     * hex-encoded name; a lowercase 'x' is neither a decimal nor a hex digit.
     */
    public static final String OPERATOR_ID_FIELD_SEPARATOR = "x";

    static {
        // Any failed check throws from the static initializer, so the class fails to load rather
        // than producing ids that cannot be parsed back.
        try {
            // Check that the prefix and the separator form a valid URI.
            URI.create(OXH_INTERNAL_PREFIX + ':' + OPERATOR_ID_FIELD_SEPARATOR);

            // Check that the prefix does not have the separator inside.
            if (OXH_INTERNAL_PREFIX.contains(OPERATOR_ID_FIELD_SEPARATOR))
                throw new RuntimeException();

            // Check that the prefix and the separator are valid output names.
            OXHFileParameters.checkOutputNameSyntax(OXH_INTERNAL_PREFIX);
            OXHFileParameters.checkOutputNameSyntax(OPERATOR_ID_FIELD_SEPARATOR);
        }
        catch (XQueryException e) {
            throw new RuntimeException(e);
        }
    }

    private final String m_operatorId;
    private final Operator m_operator;
    private final Signature m_implementedSignature;
    private final OXHOperatorKind m_kind;
    private final OXHDataFormat m_format;

    private final OXHParameters m_params;
    private SerDeFactory m_serDeFactory;

    private OXHImplementationDetails(Operator operator,
                                     String operatorId,
                                     Signature implementedSignature,
                                     OXHOperatorKind kind,
                                     OXHDataFormat format,
                                     SerDeFactory serDeFactory,
                                     OXHParameters params) {
        m_implementedSignature = implementedSignature;
        m_operatorId = operatorId;
        m_operator = operator;
        m_kind = kind;
        m_format = format;
        m_serDeFactory = serDeFactory;
        m_params = params;
    }

    public String getOperatorId() {
        return m_operatorId;
    }

    public Operator getOperator() {
        return m_operator;
    }

    public Signature getImplementedSignature() {
        return m_implementedSignature;
    }

    public OXHOperatorKind getKind() {
        return m_kind;
    }

    public OXHDataFormat getFormat() {
        return m_format;
    }

    public SerDeFactory getSerDeFactory() {
        return m_serDeFactory;
    }

    public OXHParameters getParameters() {
        return m_params;
    }

    /**
     * Creates OXHImplementationDetails for the operator, loading its
     * parameters and finding the signature that implements it.
     */
    public static OXHImplementationDetails create(
                                 Operator operator,
                                 OXQCAnnotations annotations,
                                 OXHConfiguration oxhConfiguration,
                                 QName funcName,
                                 OXHOperatorKind kind,
                                 OXHDataFormat format,
                                 SerDeFactory serDeFactory) throws XQueryException {
        // Computed before loading parameters because a worker looks up its configuration by this
        // id.
        String operatorId = createOperatorId(operator);

        // Create and populate the parameters from annotations or Config.
        OXHParameters params = serDeFactory.createParameters();
        // The master reads parameters from the function's annotations; a worker gets them from the
        // configuration the master shipped under the same operator id.
        if (OXHContext.isMaster(operator))
            params.loadMaster(funcName, annotations, operator, kind, oxhConfiguration);
        else
            params.loadWorker(oxhConfiguration.getOperatorParameters(operatorId),
                              oxhConfiguration);

        // Must run after parameters are loaded, since the serde factory may offer different
        // candidate signatures depending on them.
        Signature implementedSignature =
            findImplementedSignature(operator, serDeFactory, params);

        return new OXHImplementationDetails(operator,
                                            operatorId,
                                            implementedSignature,
                                            kind,
                                            format,
                                            serDeFactory,
                                            params);
    }

    private static Signature findImplementedSignature(Operator operator,
            SerDeFactory serDeFactory,
            OXHParameters params) throws XQueryException {
        // Find a candidate signature the operator's signature is a subsignature of.

        Signature signature = operator.getSignature();

        Signature[] sigCandidates =
            serDeFactory.getOperatorSignature(params, operator).toArray(new Signature[0]);

        // The first candidate in the factory's order that the operator's signature fits wins; when
        // none fits, OXH0019 is raised with the operator's name.
        for (Signature candidate : sigCandidates)
            if (signature.isSubsignatureOf(candidate))
                return candidate;

        throw OXHException.OXH0019.create(operator.getSourceLocation(),
                                          operator.getName().canonicalString());
    }

    public XQueryUpdateType createUpdateType() {
        XQueryUpdateType type = m_kind.getUpdateType();

        // Only primitive update types are wrapped so they carry this instance;
        // get(XQueryUpdateType) reads it back from that extension.
        if (type.isPrimitive())
            type = XQueryUpdateType.extensionOf(type, this);

        return type;
    }

    public static OXHImplementationDetails get(XQueryUpdateType type) {
        Set ext = type.getExtension();
        // Yields null when the type has no extension or more than one entry, so only a single
        // attached instance is returned.
        return (ext != null && ext.size() == 1)
            ? (OXHImplementationDetails) ext.iterator().next() : null;
    }

    public static OXHImplementationDetails get(Operator operator) {
        ExternalImplementationDetails implDetails =
            CompilerTools.getImplDetailsIfExternalFn(operator);

        if (implDetails != null) {
            Object extension = implDetails.getExtension();
            // Null results cover both non-external operators and external ones whose extension
            // belongs to something else.
            if (extension instanceof OXHImplementationDetails)
                return (OXHImplementationDetails) extension;
        }

        return null;
    }

    public static OXHOperatorKind getKind(Operator operator) {
        OXHImplementationDetails details = get(operator);
        return (details != null) ? details.getKind() : null;
    }

    //
    //     Operator identifier: the arity, the separator and
    //     the hex-encoded operator name.
    //
    private static String createOperatorId(Operator operator) {
        // Example: arity 2 and a canonical name "a" (UTF-8 byte 0x61) give "2x61".
        StringBuilder sb = new StringBuilder(32);
        sb.append(operator.getArity()).append(OPERATOR_ID_FIELD_SEPARATOR);

        byte[] nameBytes = operator.getName().canonicalString().getBytes(IOTools.UTF_8);
        BEA_HexBinaryToken.serialize(nameBytes, sb);

        return sb.toString();
    }

    public static StringTokenizer parseOperatorId(String operatorId) {
        return new StringTokenizer(operatorId, OPERATOR_ID_FIELD_SEPARATOR);
    }

    public static int getOperatorArityFromId(StringTokenizer stTok) {
        // Throws NumberFormatException if the first token is not a decimal integer.
        return Integer.parseInt(stTok.nextToken());
    }

    public static QName getOperatorNameFromId(StringTokenizer stTok) throws XQueryException {
        // Reverses createOperatorId: the hex token is decoded back to UTF-8 bytes and the
        // resulting string is parsed by QName.valueOf.
        String name = new String(XMLBeansUtil.validateHexBinary(stTok.nextToken()), IOTools.UTF_8);
        return QName.valueOf(name);
    }
}
