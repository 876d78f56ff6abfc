// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.schema;

/** The schemas known to a context; the stand-in knows the built-in types only. */
public class SchemaManager {
}
