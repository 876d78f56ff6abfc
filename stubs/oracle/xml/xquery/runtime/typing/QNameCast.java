// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.typing;

import oracle.xml.xquery.context.NamespaceContext;
import oracle.xml.xquery.exceptions.XQueryDynamicException;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.runtime.strings.StringValue;
import oracle.xml.xquery.schema.SimpleXMLValidator;
import oracle.xml.xquery.schema.xmlbeans.XMLBeansUtil;
import oracle.xml.xquery.tokens.NamespaceBinding;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.tokens.TokenFactory;

/** Casts strings to xs:QName, resolving the prefix (or the default namespace) in a namespace context. */
public class QNameCast extends Cast {
  private final TokenFactory tf;
  private final NamespaceContext ns;

  /**
   * The validator argument is ignored in this stub; the prefix and local part are checked only as
   * NCNames through XMLBeansUtil.validateNCName.
   */
  public QNameCast(SimpleXMLValidator v, TokenFactory tf, NamespaceContext ns) {
    this.tf = tf;
    this.ns = ns;
  }

  public Token cast(Token t) throws XQueryException {
    if (t == null || t.getKind() == Token.Kind.QNAME) {
      return t;
    }
    short kind = t.getKind();
    if (kind != Token.Kind.STRING && kind != Token.Kind.UNTYPED_ATOMIC && kind != Token.Kind.TEXT) {
      throw XQueryDynamicException.TYPE_MISMATCH.create(Token.Kind.toString(kind));
    }
    String lexical = StringValue.of(t).trim();
    int colon = lexical.indexOf(':');
    String prefix = colon < 0 ? "" : lexical.substring(0, colon);
    String local = lexical.substring(colon + 1);
    try {
      XMLBeansUtil.validateNCName(local);
      if (colon >= 0) {
        XMLBeansUtil.validateNCName(prefix);
      }
    } catch (XQueryException e) {
      throw XQueryDynamicException.CAST_INVALID_VALUE.create(e, lexical, "xs:QName");
    }
    NamespaceBinding b = ns == null ? null : ns.getNamespace(prefix);
    if (b == null && !prefix.isEmpty()) {
      throw XQueryDynamicException.CAST_INVALID_VALUE.create(lexical, "xs:QName");
    }
    return tf.createQName(local, b == null ? "" : b.getURI(), prefix);
  }
}
