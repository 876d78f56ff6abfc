/*
 * Adapts the XQueryLogger interface onto a Commons Logging Log by forwarding every call to one
 * delegate. Warning calls map to the delegate's warn level. The notice level has no Commons
 * Logging counterpart, so notice calls and isNoticeEnabled go through the info methods. DEFAULT
 * wraps the log named by OXHConfiguration.ORACLE_HADOOP_XQUERY, so code using it writes to that
 * one named log.
 */
package oracle.hadoop.xquery.util;

import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.xml.xquery.xdbc.util.XQueryLogger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class OXHLogger implements XQueryLogger 
{    
    /**
     * Created once at class load and shared by all users of DEFAULT.
     */
    public static final XQueryLogger DEFAULT = new OXHLogger(LogFactory.getLog(OXHConfiguration.ORACLE_HADOOP_XQUERY));
    
    private final Log m_delegate;
    
    public OXHLogger(Log delegate){
       m_delegate = delegate;
    }

    @Override
    public void error(String message) 
    {
        m_delegate.error(message);
    }

    public void error(String message, Throwable ex) 
    {
        m_delegate.error(message, ex);
    }

    @Override
    public void warning(String message) 
    {
        m_delegate.warn(message);
    }

    public void warning(String message, Throwable ex) 
    {
        m_delegate.warn(message, ex);
    }
    
    /**
     * This routes to this class's own info, so notice output follows the delegate's info level.
     */
    public void notice(String message) 
    {
        info(message);
    }

    public void notice(String message, Throwable ex) 
    {
        info(message, ex);
    }

    @Override
    public void info(String message) 
    {
        m_delegate.info(message);
    }

    public void info(String message, Throwable ex) 
    {
        m_delegate.info(message, ex);
    }
    
    @Override
    public void debug(String message) 
    {
        m_delegate.debug(message);
    }

    @Override
    public void debug(String message, Throwable ex) 
    {
        m_delegate.debug(message, ex);
    }
    
    public void trace(String message) {
        m_delegate.trace(message);
    }

    public void trace(String message, Throwable ex) {
        m_delegate.trace(message, ex);
    }

    @Override
    public boolean isErrorEnabled() 
    {
        return m_delegate.isErrorEnabled();
    }

    @Override
    public boolean isWarningEnabled() 
    {
        return m_delegate.isWarnEnabled();
    }

    @Override
    public boolean isInfoEnabled() 
    {
        return m_delegate.isInfoEnabled();
    }

    public boolean isNoticeEnabled() 
    {
        return isInfoEnabled();
    }

    @Override
    public boolean isDebugEnabled() 
    {
        return m_delegate.isDebugEnabled();
    }

    public boolean isTraceEnabled() 
    {
        return m_delegate.isTraceEnabled();
    }
}
