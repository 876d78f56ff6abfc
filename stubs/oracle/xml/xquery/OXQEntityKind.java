// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery;

/** What an entity is requested for; EXTERNAL_FUNCTION: the Java class of a %java:binding. */
public enum OXQEntityKind {
  MODULE, COLLATION, XML_PARSER_FACTORY, XML_ENTITY, DOCUMENT, SCHEMA, TEXT, EXTERNAL_FUNCTION;
}
