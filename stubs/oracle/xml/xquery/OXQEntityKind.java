// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery;

public enum OXQEntityKind {
  MODULE, COLLATION, XML_PARSER_FACTORY, XML_ENTITY, DOCUMENT, SCHEMA, TEXT;
}
