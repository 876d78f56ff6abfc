// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.schema;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.TokenFactory;

/** Checks a lexical form against a simple type and makes the typed value. */
public interface SimpleXMLValidator {
  AtomicToken validate(String lexical, XMLSchemaType type, TokenFactory tf) throws XQueryException;
}
