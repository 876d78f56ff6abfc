/*
 * Callback that takes two untyped arguments and may throw XQueryException.
 */
package oracle.hadoop.xquery.util;

import oracle.xml.xquery.exceptions.XQueryException;

public interface Procedure 
{
    void execute(Object first, Object second) throws XQueryException;
}
