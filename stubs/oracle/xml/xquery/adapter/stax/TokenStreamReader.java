// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.adapter.stax;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.runtime.strings.StringValue;
import oracle.xml.xquery.tokens.BeginAttributeToken;
import oracle.xml.xquery.tokens.BeginElementToken;
import oracle.xml.xquery.tokens.ContentToken;
import oracle.xml.xquery.tokens.NamespaceBinding;
import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/**
 * Reads a token sequence (normally one document) as a StAX stream: START_DOCUMENT first, then an
 * event per element, text, comment and PI token, then END_DOCUMENT. Query errors reach the
 * caller as the nested exception of an XMLStreamException.
 */
public class TokenStreamReader implements javax.xml.stream.XMLStreamReader {
  private TokenIterator source;
  private int event;
  private QName name;
  private String text;
  private String piTarget;
  private final List<String[]> attributes = new ArrayList<>();
  /** Namespace bindings (prefix, uri) in scope, innermost last, and the scope size per open element. */
  private final List<String[]> scope = new ArrayList<>();
  private final List<Object[]> open = new ArrayList<>();
  private int declaredFrom;

  public TokenStreamReader(boolean b) {
  }

  /** Starts reading the source (opened here), positioned on START_DOCUMENT. */
  public void init(TokenIterator source) throws javax.xml.stream.XMLStreamException {
    this.source = source;
    event = START_DOCUMENT;
    attributes.clear();
    scope.clear();
    open.clear();
    declaredFrom = 0;
    try {
      source.open();
    } catch (XQueryException e) {
      throw new XMLStreamException(e.getMessage(), e);
    }
  }

  public int next() throws javax.xml.stream.XMLStreamException {
    if (event == END_DOCUMENT) {
      throw new NoSuchElementException();
    }
    try {
      if (event == END_ELEMENT) {
        Object[] closed = open.remove(open.size() - 1);
        scope.subList((Integer) closed[1], scope.size()).clear();
      }
      attributes.clear();
      text = null;
      for (Token t; (t = source.next()) != null;) {
        switch (t.getKind()) {
          case Token.Kind.BEGIN_ELEMENT:
            startElement((BeginElementToken) t);
            return event = START_ELEMENT;
          case Token.Kind.END_ELEMENT:
            name = (QName) open.get(open.size() - 1)[0];
            // Because declaredFrom is set to the end of the scope, getNamespaceCount gives 0 on
            // every END_ELEMENT, while StAX counts there the namespaces about to go out of scope.
            declaredFrom = scope.size();
            return event = END_ELEMENT;
          case Token.Kind.TEXT:
            text = StringValue.of(t);
            return event = CHARACTERS;
          case Token.Kind.COMMENT:
            text = StringValue.of(t);
            return event = COMMENT;
          case Token.Kind.PI:
            piTarget = ((ContentToken) t).getTarget().getName();
            text = StringValue.of(t);
            return event = PROCESSING_INSTRUCTION;
          default:
            if (Token.Kind.isSimple(t) && open.isEmpty()) {
              text = StringValue.of(t);
              return event = CHARACTERS;
            }
            // documents, separators, typed values
        }
      }
      source.close();
      return event = END_DOCUMENT;
    } catch (XQueryException e) {
      throw new XMLStreamException(e.getMessage(), e);
    }
  }

  private void startElement(BeginElementToken t) throws XQueryException {
    int before = scope.size();
    QNameToken q = t.getQName();
    String prefix = q.getPrefix() == null ? "" : q.getPrefix();
    bind(prefix, q.getURI(), before);
    if (t.getAuxNamespaces() != null) {
      for (NamespaceBinding b : t.getAuxNamespaces().getBindings()) {
        bind(b.getPrefix() == null ? "" : b.getPrefix(), b.getURI(), before);
      }
    }
    name = new QName(q.getURI(), q.getName(), prefix);
    while (source.hasNext()) {
      Token a = source.peekNext();
      if (a.getKind() == Token.Kind.SEPARATOR) {
        source.next();
      } else if (a.getKind() == Token.Kind.BEGIN_ATTRIBUTE) {
        QNameToken an = ((BeginAttributeToken) source.next()).getQName();
        String ap = an.getPrefix() == null ? "" : an.getPrefix();
        if (!an.getURI().isEmpty()) {
          bind(ap, an.getURI(), before);
        }
        attributes.add(new String[] { an.getURI(), an.getName(), ap, StringValue.Attribute.getStringValue(source) });
      } else {
        break;
      }
    }
    open.add(new Object[] { name, before });
    declaredFrom = before;
  }

  /** Declares prefix -> uri on the current element unless it is in scope or the prefix is taken here. */
  private void bind(String prefix, String uri, int from) {
    String current = getNamespaceURI(prefix);
    if (uri.equals(current == null && prefix.isEmpty() ? "" : current)) {
      return;
    }
    for (int i = from; i < scope.size(); i++) {
      if (scope.get(i)[0].equals(prefix)) {
        return;
      }
    }
    scope.add(new String[] { prefix, uri });
  }

  /**
   * Returns null for every name, even a null one, where the StAX contract throws
   * IllegalArgumentException for a null name.
   */
  public Object getProperty(String a0) throws IllegalArgumentException {
    return null;
  }

  public void require(int type, String uri, String localName) throws javax.xml.stream.XMLStreamException {
    if (type != event || (uri != null && !uri.equals(getNamespaceURI())) || (localName != null && !localName.equals(getLocalName()))) {
      throw new XMLStreamException("expected event " + type + " " + localName + ", found " + event);
    }
  }

  /**
   * Reads on from whatever the current event is, where StAX requires START_ELEMENT and otherwise
   * throws XMLStreamException.
   */
  public String getElementText() throws javax.xml.stream.XMLStreamException {
    StringBuilder sb = new StringBuilder();
    for (int e = next(); e != END_ELEMENT; e = next()) {
      if (e == CHARACTERS) {
        sb.append(text);
      } else if (e == START_ELEMENT || e == END_DOCUMENT) {
        throw new XMLStreamException("element text expected");
      }
    }
    return sb.toString();
  }

  public int nextTag() throws javax.xml.stream.XMLStreamException {
    int e = next();
    while ((e == CHARACTERS && isWhiteSpace()) || e == COMMENT || e == PROCESSING_INSTRUCTION) {
      e = next();
    }
    if (e != START_ELEMENT && e != END_ELEMENT) {
      throw new XMLStreamException("tag expected");
    }
    return e;
  }

  public boolean hasNext() throws javax.xml.stream.XMLStreamException {
    return event != END_DOCUMENT;
  }

  public void close() throws javax.xml.stream.XMLStreamException {
  }

  public String getNamespaceURI(String prefix) {
    for (int i = scope.size() - 1; i >= 0; i--) {
      if (scope.get(i)[0].equals(prefix)) {
        return scope.get(i)[1];
      }
    }
    // Only the xml prefix is built in: xmlns gives null unless the stream binds it, while StAX
    // resolves it to the XMLNS namespace.
    return prefix.equals("xml") ? "http://www.w3.org/XML/1998/namespace" : null;
  }

  public boolean isStartElement() {
    return event == START_ELEMENT;
  }

  public boolean isEndElement() {
    return event == END_ELEMENT;
  }

  public boolean isCharacters() {
    return event == CHARACTERS;
  }

  public boolean isWhiteSpace() {
    return event == CHARACTERS && text.trim().isEmpty();
  }

  public String getAttributeValue(String uri, String localName) {
    for (String[] a : attributes) {
      if ((uri == null || uri.equals(a[0])) && a[1].equals(localName)) {
        return a[3];
      }
    }
    return null;
  }

  /**
   * next clears the list, so on events other than START_ELEMENT this gives 0, where StAX throws
   * IllegalStateException; the indexed getters then fail with IndexOutOfBoundsException.
   */
  public int getAttributeCount() {
    return attributes.size();
  }

  public QName getAttributeName(int i) {
    return new QName(attributes.get(i)[0], attributes.get(i)[1], attributes.get(i)[2]);
  }

  public String getAttributeNamespace(int i) {
    return attributes.get(i)[0];
  }

  public String getAttributeLocalName(int i) {
    return attributes.get(i)[1];
  }

  public String getAttributePrefix(int i) {
    return attributes.get(i)[2];
  }

  public String getAttributeType(int i) {
    return "CDATA";
  }

  public String getAttributeValue(int i) {
    return attributes.get(i)[3];
  }

  public boolean isAttributeSpecified(int i) {
    return true;
  }

  /** The namespaces declared on the current start (or end) tag. */
  public int getNamespaceCount() {
    return event == START_ELEMENT || event == END_ELEMENT ? scope.size() - declaredFrom : 0;
  }

  public String getNamespacePrefix(int i) {
    return scope.get(declaredFrom + i)[0];
  }

  public String getNamespaceURI(int i) {
    return scope.get(declaredFrom + i)[1];
  }

  public javax.xml.namespace.NamespaceContext getNamespaceContext() {
    return new javax.xml.namespace.NamespaceContext() {
      public String getNamespaceURI(String prefix) {
        String uri = TokenStreamReader.this.getNamespaceURI(prefix);
        return uri == null ? "" : uri;
      }

      public String getPrefix(String uri) {
        Iterator<String> it = getPrefixes(uri);
        return it.hasNext() ? it.next() : null;
      }

      // Only bindings from the stream are found, so the xml and XMLNS namespaces get no prefix,
      // while the NamespaceContext contract maps them to xml and xmlns.
      public Iterator<String> getPrefixes(String uri) {
        List<String> prefixes = new ArrayList<>();
        for (int i = scope.size() - 1; i >= 0; i--) {
          String p = scope.get(i)[0];
          if (scope.get(i)[1].equals(uri) && uri.equals(TokenStreamReader.this.getNamespaceURI(p)) && !prefixes.contains(p)) {
            prefixes.add(p);
          }
        }
        return prefixes.iterator();
      }
    };
  }

  public int getEventType() {
    return event;
  }

  /**
   * On element events this gives null and on PROCESSING_INSTRUCTION the data, where StAX throws
   * IllegalStateException outside text events.
   */
  public String getText() {
    return text;
  }

  public char[] getTextCharacters() {
    return text == null ? null : text.toCharArray();
  }

  public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) throws javax.xml.stream.XMLStreamException {
    int n = Math.max(0, Math.min(length, text.length() - sourceStart));
    text.getChars(sourceStart, sourceStart + n, target, targetStart);
    return n;
  }

  public int getTextStart() {
    return 0;
  }

  public int getTextLength() {
    return text == null ? 0 : text.length();
  }

  public String getEncoding() {
    return null;
  }

  public boolean hasText() {
    return event == CHARACTERS || event == COMMENT;
  }

  public javax.xml.stream.Location getLocation() {
    return new Location() {
      public int getLineNumber() {
        return -1;
      }

      public int getColumnNumber() {
        return -1;
      }

      public int getCharacterOffset() {
        return -1;
      }

      public String getPublicId() {
        return null;
      }

      public String getSystemId() {
        return null;
      }
    };
  }

  /**
   * Off element events the last element's name is kept (null before the first), where StAX getName
   * and getLocalName throw IllegalStateException.
   */
  public QName getName() {
    return name;
  }

  public String getLocalName() {
    return name.getLocalPart();
  }

  public boolean hasName() {
    return event == START_ELEMENT || event == END_ELEMENT;
  }

  public String getNamespaceURI() {
    return hasName() ? name.getNamespaceURI() : null;
  }

  public String getPrefix() {
    return hasName() ? name.getPrefix() : null;
  }

  public String getVersion() {
    return null;
  }

  public boolean isStandalone() {
    return false;
  }

  public boolean standaloneSet() {
    return false;
  }

  public String getCharacterEncodingScheme() {
    return null;
  }

  public String getPITarget() {
    return event == PROCESSING_INSTRUCTION ? piTarget : null;
  }

  public String getPIData() {
    return event == PROCESSING_INSTRUCTION ? text : null;
  }
}
