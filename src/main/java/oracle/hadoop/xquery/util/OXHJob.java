/*
 * Holds one query run: its id, name, source and OXHContext, fixed at construction, and the
 * prepared statement, set afterwards. createMRMasterContext passes this job to a new
 * MRMasterContext, so that context can reach the job's fields.
 */
package oracle.hadoop.xquery.util;

import java.util.UUID;

import oracle.hadoop.xquery.cli.OXHLibConfiguration;
import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.runtime.MRMasterContext;
import oracle.xml.xquery.xdbc.PreparedStatement;

public final class OXHJob 
{    
    private final UUID m_id;
    private final OXHContext m_oxhContext;
    /**
     * The type is Object; createJob stores the raw query bytes here.
     */
    private final Object m_query;
    private final String m_queryName;
    
    /**
     * Until setExpression is called, getExpression returns null.
     */
    private PreparedStatement m_expr;

    public OXHJob(UUID id, String queryName, Object query, OXHContext oxhContext) 
    {
        m_id = id;
        m_oxhContext = oxhContext;
        m_query = query;
        m_queryName = queryName;
    }
    
    public OXHContext getOXHContext() 
    {
        return m_oxhContext;
    }
    
    public String getQueryName() 
    {
        return m_queryName;
    }

    public Object getQuery() 
    {
        return m_query;
    }

    public UUID getId() 
    {
        return m_id;
    }

    public void setExpression(PreparedStatement expr) 
    {
        m_expr = expr;
    }
    
    public PreparedStatement getExpression() 
    {
        return m_expr;
    }
    
    /**
     * Each call builds a new context rather than returning a shared one.
     */
    public MRMasterContext createMRMasterContext(OXHLibConfiguration libConfig) 
    {
        return new MRMasterContext(this, libConfig);
    }
}
