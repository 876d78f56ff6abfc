// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.util;

import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.NamespaceBinding;
import oracle.xml.xquery.tokens.QNameToken;

/** A namespace: a prefix bound to a URI, and a maker of names in it. */
public class Namespace implements NamespaceBinding {
  /** Error codes of the engine. */
  public static final Namespace ORA_ERR = new Namespace("oxqe", "http://xmlns.oracle.com/xdk/xquery/errors");
  /** Engine-specific serialization parameters. */
  public static final Namespace ORA_SER = new Namespace("ora-ser", "http://xmlns.oracle.com/xdk/xquery/serialization");
  /** W3C serialization parameters. */
  public static final Namespace SER = new Namespace("output", "http://www.w3.org/2010/xslt-xquery-serialization");
  /** Root of the engine's own namespaces (options, properties). */
  public static final Namespace XDK_XQUERY = new Namespace("ora-xq", "http://xmlns.oracle.com/xdk/xquery");

  private final String prefix;
  private final String uri;

  public Namespace(String prefix, String uri) {
    this.prefix = prefix;
    this.uri = uri;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getURI() {
    return uri;
  }

  public String prefix() {
    return prefix;
  }

  public String uri() {
    return uri;
  }

  public QNameToken createQName(String localName) {
    return BasicTokenFactory.INSTANCE.createQName(localName, uri, prefix);
  }

  public javax.xml.namespace.QName createJavaQName(String localName) {
    return new javax.xml.namespace.QName(uri, localName, prefix);
  }
}
