// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.adapter.sax;

import java.util.ArrayList;
import java.util.List;
import oracle.xml.xquery.context.NamespaceContext;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.NamespaceBinding;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.types.XQueryType;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Passes SAX events on to a SAXContentHandler: elements (untyped, with the namespaces declared
 * on them), attributes as untypedAtomic values, adjacent character events as one text, and
 * comments and processing instructions. Whitespace-only text is kept when significantWS is set;
 * ignorable whitespace when insignificantWS is set.
 */
public class SAXAdaptor extends org.xml.sax.helpers.DefaultHandler implements LexicalHandler {
  private final SAXContentHandler<?, ?> handler;
  private final String systemId;
  private final boolean significantWS;
  private final boolean insignificantWS;
  private final boolean comments;
  private final boolean namespaces;
  private final TokenFactory tf = BasicTokenFactory.INSTANCE;
  private final StringBuilder text = new StringBuilder();
  private final List<NamespaceBinding> prefixMappings = new ArrayList<>();

  public SAXAdaptor(SAXContentHandler handler, String systemId, boolean significantWS, boolean insignificantWS, boolean comments, boolean namespaces) {
    this.handler = handler;
    this.systemId = systemId;
    this.significantWS = significantWS;
    this.insignificantWS = insignificantWS;
    this.comments = comments;
    this.namespaces = namespaces;
  }

  @Override
  public void startDocument() throws SAXException {
    try {
      handler.beginDocument(systemId == null ? null : tf.createURI(systemId), systemId == null ? null : tf.createURI(systemId));
    } catch (XQueryException e) {
      throw new SAXException(e);
    }
  }

  @Override
  public void endDocument() throws SAXException {
    try {
      flush();
      handler.endDocument();
    } catch (XQueryException e) {
      throw new SAXException(e);
    }
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) {
    prefixMappings.add(tf.createNamespace(prefix == null ? "" : prefix, uri == null ? "" : uri));
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    try {
      flush();
      NamespaceContext ns = null;
      if (namespaces && !prefixMappings.isEmpty()) {
        ns = NamespaceContext.newInstance(null, prefixMappings.size());
        for (NamespaceBinding b : prefixMappings) {
          ns.addNamespace(b);
        }
      }
      prefixMappings.clear();
      handler.beginElement(tf.createQName(local(localName, qName), uri == null ? "" : uri, prefix(qName)),
          XQueryType.UNTYPED.profile(), ns, false);
      for (int i = 0; i < atts.getLength(); i++) {
        String name = atts.getQName(i);
        if (name.equals("xmlns") || name.startsWith("xmlns:")) {
          continue;
        }
        String attUri = atts.getURI(i) == null ? "" : atts.getURI(i);
        handler.attribute(tf.createQName(local(atts.getLocalName(i), name), attUri, attUri.isEmpty() ? null : prefix(name)), null,
            tf.createUntypedAtomic(atts.getValue(i)));
      }
    } catch (XQueryException e) {
      throw new SAXException(e);
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    try {
      flush();
      handler.endElement();
    } catch (XQueryException e) {
      throw new SAXException(e);
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    text.append(ch, start, length);
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) {
    if (insignificantWS) {
      text.append(ch, start, length);
    }
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException {
    try {
      flush();
      handler.processingInstruction(tf.createQName(target), tf.createString(data == null ? "" : data));
    } catch (XQueryException e) {
      throw new SAXException(e);
    }
  }

  public void comment(char[] ch, int start, int length) throws SAXException {
    if (!comments) {
      return;
    }
    try {
      flush();
      handler.comment(tf.createString(new String(ch, start, length)));
    } catch (XQueryException e) {
      throw new SAXException(e);
    }
  }

  public void startDTD(String name, String publicId, String systemId) {
  }

  public void endDTD() {
  }

  public void startEntity(String name) {
  }

  public void endEntity(String name) {
  }

  public void startCDATA() {
  }

  public void endCDATA() {
  }

  private void flush() throws XQueryException {
    if (text.length() > 0) {
      if (significantWS || text.toString().trim().length() > 0) {
        char[] chars = new char[text.length()];
        text.getChars(0, chars.length, chars, 0);
        handler.text(chars);
      }
      text.setLength(0);
    }
  }

  private static String local(String localName, String qName) {
    if (localName != null && !localName.isEmpty()) {
      return localName;
    }
    return qName.substring(qName.indexOf(':') + 1);
  }

  private static String prefix(String qName) {
    int colon = qName == null ? -1 : qName.indexOf(':');
    return colon < 0 ? null : qName.substring(0, colon);
  }
}
