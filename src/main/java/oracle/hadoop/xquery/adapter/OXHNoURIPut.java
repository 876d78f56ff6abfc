/*
 * Abstract put base whose URI hook returns null, for put operators that have no URI to report.
 */
package oracle.hadoop.xquery.adapter;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/**
 * Base class for put operators that return no URI.
 */
public abstract class OXHNoURIPut extends OXHPut {
  protected OXHNoURIPut(Context context, Context staticContext, TokenIterator[] inputs) {
    super(context, staticContext, inputs);
  }

  /**
   * This method is not final, so a subclass may still override it.
   */
  protected String fetchURI() throws XQueryException {
    return null;
  }
}
