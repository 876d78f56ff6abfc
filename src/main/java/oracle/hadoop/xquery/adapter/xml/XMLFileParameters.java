/*
 * Holds the XML output-format settings of one operator, split into a master side and a worker
 * side. On the master, loadMaster reads the operator's annotations, picks the serialization
 * method, and decides whether output is split; when it is, it collects split element names,
 * namespace bindings and entity mappings. saveMaster writes these into the job Properties, and
 * loadWorker reads them back under the same keys. Each phase calls its superclass counterpart
 * first. When split names are resolved, the namespace bindings must already be loaded, because
 * createNamespaceContext reads them to turn the name strings into QNames.
 */
package oracle.hadoop.xquery.adapter.xml;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.namespace.QName;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHFileParameters;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.operators.OXHOperatorKind;
import oracle.hadoop.xquery.parsers.ConfigurationUtil;
import oracle.hadoop.xquery.parsers.SupportedCharset;
import oracle.xml.xquery.context.NamespaceContext;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.runtime.typing.QNameCast;
import oracle.xml.xquery.schema.SimpleXMLValidator;
import oracle.xml.xquery.schema.XMLValidatorFactory;
import oracle.xml.xquery.schema.xmlbeans.XMLBeansUtil;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.util.Namespace;
import oracle.xml.xquery.xqjimpl.OXQCAnnotations;
import oracle.xml.xquery.xqjimpl.OXQCSerializationParameters;

public final class XMLFileParameters extends OXHFileParameters {
    /**
     * Every annotation QName below is built in this first namespace of the XML data format.
     */
    public static final Namespace NS_XMLF = OXHDataFormat.XML.getNamespaces()[0];

    private static final QName ANN_SPLIT =
            NS_XMLF.createJavaQName("split");

    private static final QName ANN_SPLIT_NAMESPACE =
            NS_XMLF.createJavaQName("split-namespace");

    private static final QName ANN_SPLIT_ENTITY =
            NS_XMLF.createJavaQName("split-entity");

    private static final QName ANN_SPLIT_MIN =
            NS_XMLF.createJavaQName("split-min");

    private static final QName ANN_SPLIT_MAX =
            NS_XMLF.createJavaQName("split-max");

    /**
     * This job property key is the namespace URI with "is-split" appended, so it never equals the
     * toString form of the annotation QNames used as the other keys.
     */
    private static final String KEY_IS_SPLIT =
            NS_XMLF.uri() + "is-split";

    /**
     * This is the set that isRecognizedAnnotation checks, so adding an annotation constant without
     * listing it here leaves it unrecognized.
     */
    private static final List<QName> ANN_RECOGNIZED =
            Arrays.asList(ANN_SPLIT,
                          ANN_SPLIT_NAMESPACE,
                          ANN_SPLIT_ENTITY,
                          ANN_SPLIT_MIN,
                          ANN_SPLIT_MAX);


    private static final OXQCSerializationParameters.SerializationMethod METHOD_XML =
            OXQCSerializationParameters.SerializationMethod.XML;

    /**
     * This method name is not one of the standard serialization methods, so it is kept in
     * m_methodExt rather than in the serialization parameters.
     */
    private static final String METHOD_MULTIPART = "multipart";

    /**
     * Non-null on the master only when the method is multipart; on a worker it holds whatever
     * KEY_METHOD_EXT carried, possibly null.
     */
    private String m_methodExt;

    private boolean m_isSplit; // M, W
    /**
     * Each of these three stays null unless its annotation was given, and that null is carried
     * through to the worker by skipping the property.
     */
    private Set<QName> m_splitQNames; // M, W
    private Map<String, String> m_splitNamespaces; // M, W
    private Map<String, String> m_splitEntities; // M, W

    public XMLFileParameters() {
        // The split-min and split-max annotations are passed to the superclass, which handles
        // them.
        super(ANN_SPLIT_MIN, ANN_SPLIT_MAX, null);
    }

    public void loadMaster(QName operator,
                           OXQCAnnotations xqianns,
                           Operator op,
                           OXHOperatorKind kind,
                           OXHConfiguration conf) throws XQueryException {
        // The superclass load runs first; the method handling below works on m_serParams, which
        // this class never creates.
        super.loadMaster(operator, xqianns, op, kind, conf);

        // This reads the string value of the annotation named by the operator QName itself, which
        // gives the requested method.
        String method = xqianns.getString(operator, false);
        if (method == null) {
            m_serParams.setMethod(METHOD_XML);
        } else if (METHOD_MULTIPART.equals(method)) {
            // Multipart leaves m_serParams untouched, so the split check below is false for it.
            m_methodExt = method;
        } else {
            // Any other method name goes to the inherited setMethod.
            setMethod(method, op);
        }

        // Splitting needs three things: no extension method, the xml method, and either a split
        // annotation or an operator with more than one argument. For example, arity 2 with no
        // split annotation and no method gives true, while method "text" with split gives false.
        m_isSplit = ((m_methodExt == null) && (METHOD_XML.equals(m_serParams.
            getMethodEnum())) && (xqianns.hasAnnotation(ANN_SPLIT) || op.getArity() > 1));

        if (m_isSplit) {
            // When splitting is off, split-namespace and split-entity have no meaning, so either
            // one is an error reported against the split annotation.
            loadSplitAnnotationsMaster(xqianns, op);
        } else if (xqianns.hasAnnotation(ANN_SPLIT_NAMESPACE) ||
                   xqianns.hasAnnotation(ANN_SPLIT_ENTITY)) {
            throw OXHException.XMLF0002.create(op.getSourceLocation(), ANN_SPLIT.toString());
        }
    }

    /**
     * Namespaces are loaded before the split names, because the QName cast resolves prefixes
     * through createNamespaceContext, which reads m_splitNamespaces.
     */
    private void loadSplitAnnotationsMaster(OXQCAnnotations xqianns, Operator op) throws
        XQueryException {
        List namespaces = xqianns.get(ANN_SPLIT_NAMESPACE);

        if (namespaces != null) {
            // The map is created only when the annotation is present, so null means absent. Each
            // annotation adds one prefix; a repeated prefix overwrites the earlier URI.
            m_splitNamespaces = new HashMap<String, String>();

            for (OXQCAnnotations.Annotation a : (List<OXQCAnnotations.Annotation>)namespaces) {
                addNamespaceAnnotation(a);
            }
        }

        List entities = xqianns.get(ANN_SPLIT_ENTITY);

        if (entities != null) {
            m_splitEntities = new HashMap<String, String>();

            for (OXQCAnnotations.Annotation a : (List<OXQCAnnotations.Annotation>)entities) {
                addEntityAnnotation(a);
            }
        }

        OXQCAnnotations.Annotation split = xqianns.getOne(ANN_SPLIT);

        if (split == null) {
            // An arity-1 operator that is splitting has no names without split. Arity greater than
            // 1 is accepted here and leaves m_splitQNames null.
            if (op.getArity() == 1) {
                throw OXHException.XMLF0001.create(xqianns.getSourceLoc(ANN_SPLIT), ANN_SPLIT.
                    toString());
            }
        } else {
            // A split annotation on an operator with more than one argument is rejected.
            if (op.getArity() > 1) {
                throw OXHException.OXH0028.create(xqianns.getSourceLoc(ANN_SPLIT), ANN_SPLIT.
                    toString());
            }

            List<String> names = split.getStrings();

            if (names.isEmpty()) {
                throw OXHException.XMLF0001.create(xqianns.getSourceLoc(ANN_SPLIT), ANN_SPLIT.
                    toString());
            }

            // Prefixes in split names resolve only against the split-namespace bindings collected
            // above.
            NamespaceContext nsctx = createNamespaceContext();

            SimpleXMLValidator sv =
                XMLValidatorFactory.createSimpleValidator(op.getContext().getSchemaManager());
            TokenFactory tf = BasicTokenFactory.INSTANCE;
            QNameCast caster = new QNameCast(sv, tf, nsctx);

            m_splitQNames = new HashSet<QName>();

            for (String name : names) {
                // Each string is cast to an xs:QName token; repeated names collapse in the set.
                QNameToken qnameToken = (QNameToken)caster.cast(tf.createString(name));
                m_splitQNames.add(qnameToken.asQName());
            }
        }

        // When splitting, the serialization encoding must map to a SupportedCharset; of returning
        // null rejects it with XMLF0008.
        Charset encoding = getSerializationParameters().getEncodingIfSet();
        if (SupportedCharset.of(encoding) == null) {
            throw OXHException.XMLF0008.create(encoding.name());
        }
    }

    /**
     * Takes exactly two strings, a key and a value. Unlike namespace bindings, neither string is
     * validated, and a repeated key overwrites the earlier one.
     */
    private void addEntityAnnotation(OXQCAnnotations.Annotation a) throws XQueryException {

        List<String> nsa = a.getStrings();

        if (nsa.size() != 2) {
            throw OXHException.XMLF0003.create(a.getLocation(),
                                               a.getName().toString(),
                                               nsa.size());
        }

        String prefix = nsa.get(0);
        String uri = nsa.get(1);
        m_splitEntities.put(prefix, uri);
    }

    /**
     * Takes exactly two strings, a prefix and a URI. An empty prefix is allowed and binds the
     * default namespace; any other prefix must be an NCName. The URI must be non-empty.
     */
    private void addNamespaceAnnotation(OXQCAnnotations.Annotation a) throws XQueryException {
        List<String> nsa = a.getStrings();

        if (nsa.size() != 2) {
            throw OXHException.XMLF0003.create(a.getLocation(),
                                               a.getName().toString(),
                                               nsa.size());
        }

        String prefix = nsa.get(0);

        if (!"".equals(prefix)) {
            try {
                XMLBeansUtil.validateNCName(prefix);
            } catch (XQueryException e) {
                // The NCName failure becomes the cause of an XMLF0004 error that names the bad
                // prefix.
                throw OXHException.XMLF0004.create(a.getLocation(), e, prefix);
            }
        }

        String uri = nsa.get(1);

        if (uri.length() == 0) {
            throw OXHException.XMLF0005.create(a.getLocation(),
                                               ANN_SPLIT_NAMESPACE.toString());
        }

        m_splitNamespaces.put(prefix, uri);
    }

    /**
     * The split flag is always written, even when false. Split data is written only while
     * splitting, and null collections are skipped, so loadWorker leaves them null.
     */
    public void saveMaster(Properties job) {
        super.saveMaster(job);

        if (m_methodExt != null) {
            job.setProperty(KEY_METHOD_EXT, m_methodExt);
        }

        job.setProperty(KEY_IS_SPLIT, String.valueOf(m_isSplit));

        if (m_isSplit) {
            if (m_splitQNames != null) {
                job.setProperty(ANN_SPLIT.toString(),
                                ConfigurationUtil.encodeQNames(m_splitQNames));
            }

            if (m_splitNamespaces != null) {
                job.setProperty(ANN_SPLIT_NAMESPACE.toString(),
                                ConfigurationUtil.encodeNamespaces(m_splitNamespaces));
            }

            if (m_splitEntities != null) {
                job.setProperty(ANN_SPLIT_ENTITY.toString(),
                                ConfigurationUtil.encodeEntities(m_splitEntities));
            }
        }
    }

    /**
     * Mirrors saveMaster key by key after the superclass load. A missing is-split property parses
     * as false.
     */
    public void loadWorker(Properties job,
                           OXHConfiguration conf) throws XQueryException {
        super.loadWorker(job, conf);

        m_methodExt = job.getProperty(KEY_METHOD_EXT);
        m_isSplit = Boolean.parseBoolean(job.getProperty(KEY_IS_SPLIT));

        if (m_isSplit) {
            String names = job.getProperty(ANN_SPLIT.toString());

            if (names != null) {
                m_splitQNames = ConfigurationUtil.decodeQNames(names);
            }

            String namespaces = job.getProperty(ANN_SPLIT_NAMESPACE.toString());

            if (namespaces != null) {
                m_splitNamespaces = ConfigurationUtil.decodeNamespaces(namespaces);
            }

            String entities = job.getProperty(ANN_SPLIT_ENTITY.toString());

            if (entities != null) {
                m_splitEntities = ConfigurationUtil.decodeEntities(entities);
            }
        }
    }

    /**
     * Returns the live set, which is null when no split names were loaded, as with arity greater
     * than 1.
     */
    public Set<QName> getSplitNames() {
        return m_splitQNames;
    }

    /**
     * Returns the live map, which is null when split-namespace was not given.
     */
    public Map<String, String> getSplitNamespaces() {
        return m_splitNamespaces;
    }

    /**
     * Returns the live map, which is null when split-entity was not given.
     */
    public Map<String, String> getSplitEntities() {
        return m_splitEntities;
    }

    public boolean isSplit() {
        return m_isSplit;
    }

    /**
     * Builds a fresh context holding one binding per split-namespace entry; with no bindings it
     * returns the empty context.
     */
    public NamespaceContext createNamespaceContext() {
        NamespaceContext nsctx = NamespaceContext.newInstance(null);

        if (m_splitNamespaces == null)
            return nsctx;
        TokenFactory tf = BasicTokenFactory.INSTANCE;

        for (Map.Entry<String, String> e : m_splitNamespaces.entrySet()) {
            nsctx.addNamespace(tf.createNamespace(e.getKey(), e.getValue()));
        }

        return nsctx;
    }

    /**
     * Only the five split annotations in ANN_RECOGNIZED count as recognized here.
     */
    protected boolean isRecognizedAnnotation(QName name) {
        return ANN_RECOGNIZED.contains(name);
    }

    /**
     * The extension method, if set, takes precedence over the serialization method.
     */
    public String getMethod() {
        return m_methodExt != null ? m_methodExt : super.getMethod();
    }

    /**
     * True only when the extension method is multipart; a null m_methodExt gives false.
     */
    public boolean isMethodMultiPart() {
        return METHOD_MULTIPART.equals(m_methodExt);
    }
}
