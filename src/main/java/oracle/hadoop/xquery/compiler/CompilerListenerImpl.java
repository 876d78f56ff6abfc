package oracle.hadoop.xquery.compiler;

import java.util.Iterator;

import javax.xml.namespace.QName;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.operators.OXHImplementationDetails;
import oracle.hadoop.xquery.operators.OXHOperatorKind;
import oracle.xml.xquery.OXQOptions;
import oracle.xml.xquery.compiler.CompilerTools;
import oracle.xml.xquery.compiler.ExpressionCategory;
import oracle.xml.xquery.compiler.FirstOrderExpression;
import oracle.xml.xquery.compiler.parser.DefaultPragmaListener;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.operators.ExternalImplementationDetails;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.operators.TokenIteratorBindingFactory;
import oracle.xml.xquery.types.PolymorphicFunctions;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.XQueryPragmaListener;
import oracle.xml.xquery.xqjimpl.OXQCAnnotations;

/**
 Configures external functions annotated with an OXHOperatorKind in an OXH data format namespace.
 OXHImplementationDetails maps the OXH kind to an external function's properties and
 creates the runtime serde factory, which implements the function in terms of the token
 iterator interfaces.
 OXHImplementationDetails is attached to the operator in the extension field.
 */
public final class CompilerListenerImpl extends DefaultPragmaListener {
    private final OXHConfiguration m_configuration;


    public CompilerListenerImpl(OXHConfiguration configuration) {
        m_configuration = configuration;
    }

    public void pragma(int streamIndex,
                       String pragma,
                       String content,
                       XQuerySourceLocation sourcePosition) throws XQueryException { }

    @Override
    public void configureOperator(Operator operator,
                                  OXQOptions options,
                                  OXQCAnnotations annotations) throws XQueryException {

        // Only external functions get OXH handling; every other operator goes straight to the
        // default configuration.
        ExternalImplementationDetails extImplDetails =
                CompilerTools.getImplDetailsIfExternalFn(operator);
        if (extImplDetails != null) {
            if (annotations != null) {
                OXHImplementationDetails implDetails =
                        createImplDetails(operator, annotations, m_configuration);
                if (implDetails != null) {
                    configureOXHExternalFunction(operator, extImplDetails, implDetails);
                    // Returning here skips super.configureOperator, so an operator bound as an OXH
                    // function never gets the default configuration.
                    return;
                }
            }


            // With no usable OXH annotation, a function in a data-format namespace only gets its
            // class path checked on the master before the default configuration.
            OXHDataFormat format = OXHDataFormat.findByNamespace(operator.getName().getURI());
            if (format != null) {
                if (OXHContext.isMaster(operator)) {
                    format.checkClassPath(getClass().getClassLoader());
                }
            }
        }


        super.configureOperator(operator, options, annotations);
    }

    /**
     * Scans the annotations in order and uses the first one whose local name is a known operator
     * kind and whose namespace is a known data format. Returns null when none matches.
     */
    private OXHImplementationDetails createImplDetails(Operator operator,
                                                       OXQCAnnotations annotations,
                                                       OXHConfiguration configuration)
            throws XQueryException {
        for (Iterator<OXQCAnnotations.Annotation> it = annotations.iterator(); it.hasNext(); ) {
            OXQCAnnotations.Annotation a = it.next();
            QName name = a.getName();
            OXHOperatorKind kind = OXHOperatorKind.findByPublicName(name.getLocalPart());
            if (kind == null) {
                continue;
            }

            OXHDataFormat format = OXHDataFormat.findByNamespace(name.getNamespaceURI());
            if (format == null) {
                continue;
            }

            ClassLoader loader = getClass().getClassLoader();
            // The class path check runs only on the master.
            if (OXHContext.isMaster(operator)) {
                format.checkClassPath(loader);
            }

            try {
                return OXHImplementationDetails.create(operator,
                                                       annotations,
                                                       configuration,
                                                       name,
                                                       kind,
                                                       format,
                                                       format.createSerDeFactory(kind, loader));
            } catch (XQueryException e) {
                // Errors raised without a location get the operator's source location before being
                // rethrown.
                if (e.getSourceLocation() == null) {
                    e.setSourceLocation(operator.getSourceLocation());
                }
                throw e;

            }
        }
        return null;
    }

    private void configureOXHExternalFunction(Operator operator,
                                              ExternalImplementationDetails extImplDetails,
                                              OXHImplementationDetails implDetails)
            throws XQueryException {

        OXHOperatorKind kind = implDetails.getKind();
        OXHParameters serdeParameters = implDetails.getParameters();
        // All OXH operators share one type checker, which takes the return type from the attached
        // details.
        operator.setTypecheckingInformation(OXHOperatorTypeChecker.INSTANCE);
        Class binding = implDetails.getSerDeFactory().getOperatorImplClass(serdeParameters);
        // A serde factory that supplies no implementation class for these parameters is treated as
        // a programming error.
        if (binding == null) {
            throw new IllegalStateException();
        }

        extImplDetails.bind(new TokenIteratorBindingFactory(binding));
        // This extension is what OXHImplementationDetails.get reads back in the type checker, so
        // it must be set for the return type to resolve.
        extImplDetails.setExtension(implDetails);
        extImplDetails.setFunction(false);

        switch (kind) {
        // A collection declares its output as in document order, duplicate-free and at one node
        // level, and sets the two fence annotations.
        case COLLECTION:
            operator.setDocOrder("yes");
            operator.setDuplicates("no");
            operator.setSameNodeLevel("yes");
            operator.putAnnotation("fence_mfc", true);
            operator.putAnnotation("fence_efcirim", true);
            break;
        case GET:
            break;
        case PUT:
            // A put is marked as updating, with the update type derived from the details.
            operator.setUpdateType(implDetails.createUpdateType());
            operator.setCategory(ExpressionCategory.UPDATING);
            break;
        default:
            // Kinds without a case here, including any added later, fail at compile time with the
            // kind in the message.
            throw new IllegalStateException(String.valueOf(kind));
        }
    }

    /**
     * Each listener it creates shares this factory's configuration.
     */
    public static final class Factory
            implements XQueryPragmaListener.Factory {
        private final OXHConfiguration m_configuration;


        public Factory(OXHConfiguration configuration) {
            m_configuration = configuration;
        }

        public XQueryPragmaListener createPragmaListener(Context xdbcCtx) {
            return new CompilerListenerImpl(m_configuration);
        }


    }

    private static final class OXHOperatorTypeChecker extends PolymorphicFunctions.TypeCheckInterface {
        private static final OXHOperatorTypeChecker INSTANCE = new OXHOperatorTypeChecker();


        private OXHOperatorTypeChecker() {
            super();
        }

        /**
         * The isUpdating flag is ignored; the type comes from the output type of the implemented
         * signature.
         */
        public XQueryType returnType(FirstOrderExpression funcall,
                                     boolean isUpdating) {
            OXHImplementationDetails implDetails = OXHImplementationDetails.get(funcall.getOperator());
            return implDetails.getImplementedSignature().getOutputType();
        }


    }
}
