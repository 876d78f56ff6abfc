// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.serialization;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import oracle.xml.xquery.adapter.beabinxml.TokenByteWriter;
import oracle.xml.xquery.adapter.beabinxml.util.AbstractBinaryStore;
import oracle.xml.xquery.exceptions.XQueryDynamicException;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.runtime.strings.StringValue;
import oracle.xml.xquery.tokens.BeginAttributeToken;
import oracle.xml.xquery.tokens.BeginElementToken;
import oracle.xml.xquery.tokens.ContentToken;
import oracle.xml.xquery.tokens.NamespaceBinding;
import oracle.xml.xquery.tokens.NamespaceBindings;
import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;
import oracle.xml.xquery.xqjimpl.OXQCSerializationParameters;
import oracle.xml.xquery.xqjimpl.OXQCSerializationParameters.SerializationMethod;

/**
 * Writes a token sequence to a byte stream by the serialization parameters: method xml (nodes as
 * XML, atomic values as text separated by spaces), text (string values) or csx (the binary token
 * form of the normalized sequence, see TokenByteWriter).
 */
public class Serializer {
  private final OXQCSerializationParameters params;
  private Charset encoding;

  /** params: null for the defaults. */
  public Serializer(OXQCSerializationParameters params) {
    this.params = params != null ? params : new OXQCSerializationParameters();
  }

  public void setEncoding(Charset encoding) {
    this.encoding = encoding;
  }

  /** Serializes the whole sequence of it (opened and closed here) to out, which is flushed, not closed. */
  public void serialize(TokenIterator it, OutputStream out) throws XQueryException, IOException {
    if (params.getMethodEnum() == SerializationMethod.ORACLE_CSX) {
      writeBinary(it, out);
      return;
    }
    Charset cs = encoding != null ? encoding : params.getEncoding();
    Writer w = new BufferedWriter(new OutputStreamWriter(out, cs));
    it.open();
    try {
      if (params.getMethodEnum() == SerializationMethod.TEXT) {
        writeText(it, w);
      } else {
        new XmlWriter(w, cs).write(it);
      }
    } finally {
      it.close();
    }
    w.flush();
  }

  private static void writeBinary(TokenIterator it, OutputStream out) throws XQueryException, IOException {
    DataOutputStream data = new DataOutputStream(out);
    AbstractBinaryStore<java.io.DataInput,java.io.DataOutput> store = new TokenByteWriter.DataOutputBinaryStore();
    store.reset(null, data);
    TokenByteWriter writer = new TokenByteWriter();
    writer.reset(store);
    SequenceNormalizer normalized = new SequenceNormalizer(it);
    normalized.open();
    for (Token t; (t = normalized.next()) != null;) {
      writer.writeToken(t);
    }
    normalized.close();
    data.flush();
  }

  /** The text method: the string values of the items, atomic values separated by a space. */
  private void writeText(TokenIterator it, Writer w) throws XQueryException, IOException {
    int depth = 0;
    boolean inAttribute = false;
    boolean lastAtomic = false;
    for (Token t; (t = it.next()) != null;) {
      short kind = t.getKind();
      boolean atomic = Token.Kind.isSimple(kind);
      if (kind == Token.Kind.BEGIN_ATTRIBUTE || kind == Token.Kind.END_ATTRIBUTE) {
        inAttribute = kind == Token.Kind.BEGIN_ATTRIBUTE;
      } else if (Token.Kind.isBegin(kind)) {
        depth++;
      } else if (Token.Kind.isEnd(t)) {
        depth--;
      } else if (kind == Token.Kind.TEXT && !inAttribute) {
        writeMapped(w, StringValue.of(t));
      } else if (atomic && depth == 0 && !inAttribute) {
        // a top-level atomic value; inside a node it is the node's typed value
        if (lastAtomic) {
          w.write(' ');
        }
        writeMapped(w, StringValue.of(t));
      }
      lastAtomic = atomic && depth == 0 && !inAttribute;
    }
  }

  private void writeMapped(Writer w, String s) throws IOException {
    Map<Character,String> map = params.getCharacterMap();
    if (map.isEmpty()) {
      w.write(s);
      return;
    }
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      String m = map.get(c);
      if (m != null) {
        w.write(m);
      } else {
        w.write(c);
      }
    }
  }

  /** Writes tokens as XML, declaring the namespaces that names and elements need. */
  private final class XmlWriter {
    private final Writer w;
    private final CharsetEncoder encoder;
    private final Map<Character,String> charMap;
    private final boolean indent;
    /** Namespace bindings in scope: prefix, uri pairs, innermost last. */
    private final List<String[]> scope = new ArrayList<>();
    /** Per open element: the scope size before it, whether it has element children, its tag. */
    private final List<Object[]> elements = new ArrayList<>();
    private boolean startTagOpen;
    private boolean lastText;
    private boolean lastAtomic;
    private boolean wroteSomething;
    private int documentDepth;
    private int generated;

    XmlWriter(Writer w, Charset cs) {
      this.w = w;
      this.encoder = cs.newEncoder();
      this.charMap = params.getCharacterMap();
      this.indent = params.isIndent();
      scope.add(new String[] { "xml", "http://www.w3.org/XML/1998/namespace" });
      scope.add(new String[] { "", "" });
    }

    void write(TokenIterator it) throws XQueryException, IOException {
      if (!params.isOmitXmlDeclaration()) {
        w.write("<?xml version=\"1.0\" encoding=\"" + encoder.charset().name() + "\"");
        String standalone = params.getParameter("standalone");
        if (standalone != null && !standalone.equals("omit")) {
          w.write(" standalone=\"" + standalone + "\"");
        }
        w.write("?>");
        wroteSomething = true;
      }
      for (Token t; (t = it.next()) != null;) {
        short kind = t.getKind();
        switch (kind) {
          case Token.Kind.BEGIN_DOCUMENT:
            documentDepth++;
            break;
          case Token.Kind.END_DOCUMENT:
            documentDepth--;
            break;
          case Token.Kind.BEGIN_ELEMENT:
            startElement((BeginElementToken) t);
            break;
          case Token.Kind.END_ELEMENT:
            endElement();
            break;
          case Token.Kind.BEGIN_ATTRIBUTE:
            attribute((BeginAttributeToken) t, it);
            break;
          case Token.Kind.TEXT:
            text(StringValue.of(t));
            break;
          case Token.Kind.COMMENT:
            markup("<!--" + StringValue.of(t) + "-->");
            break;
          case Token.Kind.PI:
            String data = StringValue.of(t);
            markup("<?" + ((ContentToken) t).getTarget().getName() + (data.isEmpty() ? "" : " " + data) + "?>");
            break;
          case Token.Kind.SEPARATOR:
            break;
          default:
            if (!Token.Kind.isSimple(kind)) {
              throw XQueryDynamicException.SER_NOT_SERIALIZABLE.create(Token.Kind.toString(kind));
            }
            if (elements.isEmpty() && documentDepth == 0) {
              // a top-level atomic value: text, separated from a preceding one by a space
              text((lastAtomic ? " " : "") + StringValue.of(t));
              lastAtomic = true;
              continue;
            }
            // inside a node an atomic value is the node's typed value: not serialized
        }
        lastAtomic = false;
      }
      closeStartTag();
    }

    private void closeStartTag() throws IOException {
      if (startTagOpen) {
        w.write('>');
        startTagOpen = false;
      }
    }

    private void newLine(int depth) throws IOException {
      if (indent && wroteSomething && !lastText) {
        w.write('\n');
        for (int i = 0; i < depth; i++) {
          w.write("  ");
        }
      }
    }

    private void markup(String s) throws IOException {
      closeStartTag();
      newLine(elements.size());
      if (!elements.isEmpty()) {
        elements.get(elements.size() - 1)[1] = Boolean.TRUE;
      }
      w.write(s);
      wroteSomething = true;
      lastText = false;
    }

    private void startElement(BeginElementToken t) throws IOException {
      QNameToken name = t.getQName();
      String uri = name.getURI();
      String prefix = name.getPrefix();
      List<NamespaceBinding> aux = bindings(t.getAuxNamespaces());
      if (prefix == null || prefix.isEmpty()) {
        prefix = uri.isEmpty() ? "" : findPrefix(uri, aux, true);
      }
      String tag = prefix.isEmpty() ? name.getName() : prefix + ":" + name.getName();
      markup("<" + tag);
      startTagOpen = true;
      elements.add(new Object[] { scope.size(), Boolean.FALSE, tag });
      declare(prefix, uri);
      for (NamespaceBinding b : aux) {
        String p = b.getPrefix() == null ? "" : b.getPrefix();
        if (!p.equals(prefix) && !declaredHere(p)) {
          declare(p, b.getURI());
        }
      }
    }

    private void endElement() throws IOException {
      Object[] e = elements.remove(elements.size() - 1);
      if (startTagOpen) {
        w.write("/>");
        startTagOpen = false;
      } else {
        if (e[1] == Boolean.TRUE) {
          newLine(elements.size());
        }
        w.write("</" + e[2] + ">");
      }
      lastText = false;
      scope.subList((Integer) e[0], scope.size()).clear();
    }

    private void attribute(BeginAttributeToken t, TokenIterator it) throws XQueryException, IOException {
      String value = StringValue.Attribute.getStringValue(it);
      if (!startTagOpen) {
        throw XQueryDynamicException.SER_NOT_SERIALIZABLE.create("attribute " + t.getQName().serialize());
      }
      QNameToken name = t.getQName();
      String uri = name.getURI();
      String prefix = "";
      if (!uri.isEmpty()) {
        prefix = name.getPrefix();
        if (prefix == null || prefix.isEmpty() || (declaredHere(prefix) && !uri.equals(lookup(prefix)))) {
          prefix = findPrefix(uri, Collections.<NamespaceBinding>emptyList(), false);
        }
        if (prefix.isEmpty()) {
          do {
            prefix = "ns" + generated++;
          } while (lookup(prefix) != null);
        }
        declare(prefix, uri);
      }
      w.write(" " + (prefix.isEmpty() ? "" : prefix + ":") + name.getName() + "=\"");
      escape(value, true);
      w.write('"');
    }

    private void text(String s) throws IOException {
      if (indent && s.trim().isEmpty() && !elements.isEmpty()) {
        return;
      }
      closeStartTag();
      escape(s, false);
      wroteSomething = true;
      lastText = true;
    }

    private List<NamespaceBinding> bindings(NamespaceBindings nb) {
      return nb == null ? Collections.<NamespaceBinding>emptyList() : nb.getBindings();
    }

    private String lookup(String prefix) {
      for (int i = scope.size() - 1; i >= 0; i--) {
        if (scope.get(i)[0].equals(prefix)) {
          return scope.get(i)[1];
        }
      }
      return null;
    }

    private boolean declaredHere(String prefix) {
      int from = elements.isEmpty() ? scope.size() : (Integer) elements.get(elements.size() - 1)[0];
      for (int i = from; i < scope.size(); i++) {
        if (scope.get(i)[0].equals(prefix)) {
          return true;
        }
      }
      return false;
    }

    /**
     * A prefix for uri: one of the element's own bindings, else one in scope, else "" (to declare
     * as the default namespace, or to replace by a generated prefix for an attribute).
     */
    private String findPrefix(String uri, List<NamespaceBinding> aux, boolean allowDefault) {
      for (NamespaceBinding b : aux) {
        String p = b.getPrefix() == null ? "" : b.getPrefix();
        if (uri.equals(b.getURI()) && (allowDefault || !p.isEmpty())) {
          return p;
        }
      }
      for (int i = scope.size() - 1; i >= 0; i--) {
        String p = scope.get(i)[0];
        if (scope.get(i)[1].equals(uri) && uri.equals(lookup(p)) && (allowDefault || !p.isEmpty())) {
          return p;
        }
      }
      return "";
    }

    /** Writes a namespace declaration on the open start tag unless the binding is already in scope. */
    private void declare(String prefix, String uri) throws IOException {
      if (uri.equals(lookup(prefix)) || prefix.equals("xml")) {
        return;
      }
      scope.add(new String[] { prefix, uri });
      w.write(prefix.isEmpty() ? " xmlns=\"" : " xmlns:" + prefix + "=\"");
      escape(uri, true);
      w.write('"');
    }

    private void escape(String s, boolean attribute) throws IOException {
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        String mapped = charMap.isEmpty() ? null : charMap.get(c);
        if (mapped != null) {
          w.write(mapped);
          continue;
        }
        switch (c) {
          case '&': w.write("&amp;"); break;
          case '<': w.write("&lt;"); break;
          case '>': w.write("&gt;"); break;
          case '\r': w.write("&#xD;"); break;
          case '"': w.write(attribute ? "&quot;" : "\""); break;
          case '\n': w.write(attribute ? "&#xA;" : "\n"); break;
          case '\t': w.write(attribute ? "&#x9;" : "\t"); break;
          default:
            if (Character.isHighSurrogate(c) && i + 1 < s.length()) {
              String pair = s.substring(i, i + 2);
              i++;
              if (encoder.canEncode(pair)) {
                w.write(pair);
              } else {
                w.write("&#x" + Integer.toHexString(pair.codePointAt(0)).toUpperCase() + ";");
              }
            } else if (c < 0x80 || encoder.canEncode(c)) {
              w.write(c);
            } else {
              w.write("&#x" + Integer.toHexString(c).toUpperCase() + ";");
            }
        }
      }
    }
  }
}
