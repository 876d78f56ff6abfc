package oracle.hadoop.xquery.hdfs;

import oracle.hadoop.xquery.context.OXHContext;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.iterators.FunctionIterator;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.StringToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.conf.Configuration;

/**
 * Focus function for retrieving the value of Hadoop configuration properties.
 */
public final class GetConfigurationProperty extends FunctionIterator {

    /** Hadoop configuration **/
    private Configuration m_configuration;

    public GetConfigurationProperty(
        Context context,
        Context subContext,
        TokenIterator[] subIters) {

        super(context, subContext, subIters);
    }

    @Override
    public void init() throws XQueryException {
        // The configuration is read once per init(), so every execute() call sees the same
        // settings.
        super.init();

        // Get hadoop configuration
        m_configuration = OXHContext.get(m_context).getConfiguration().getHadoopConfiguration();
    }

    /**
     * Returns the empty sequence when the argument is empty or the property is unset. No default
     * value is applied.
     */
    protected Token execute() throws XQueryException {
        // Get the property name
        StringToken propName = (StringToken) m_subIters[0].next();
        // The first argument is expected to be a string token, otherwise the cast above fails.
        if (propName == null) {
            return null;
        }

        // Get the property value
        String propValue = m_configuration.get(propName.getStringValue());
        // Configuration.get has already expanded ${name} references inside the value.
        if (propValue == null) {
            return null;
        }

        // Return the value as a string token
        return BasicTokenFactory.INSTANCE.createString(propValue);
    }
}
