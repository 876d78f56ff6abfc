// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.parsers;

import java.util.ArrayDeque;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import oracle.xml.xquery.exceptions.XQueryDynamicException;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.iterators.GenericIterator;
import oracle.xml.xquery.runtime.util.CloningContext;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.NamespaceBinding;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.tokens.URIToken;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/**
 * Turns the events of a StAX reader into tokens: a document (begin, content, end) per
 * START_DOCUMENT ... END_DOCUMENT; in multipart mode every document the reader reports.
 * Adjacent text is merged; with strip set, whitespace-only text is dropped.
 */
public class StAXCursorAdaptor extends GenericIterator {
  private final XMLStreamReader reader;
  private final String systemId;
  private final boolean strip;
  private final ArrayDeque<Token> pending = new ArrayDeque<>();
  private final StringBuilder text = new StringBuilder();
  private boolean multipart;
  private boolean started;
  private boolean finished;
  private int depth;

  public StAXCursorAdaptor(XMLStreamReader reader, String systemId, boolean strip, Context ctx, TokenFactory tf,
      XQuerySourceLocation loc) {
    super(ctx, ctx);
    this.reader = reader;
    this.systemId = systemId;
    this.strip = strip;
    setTokenFactory(tf != null ? tf : BasicTokenFactory.INSTANCE);
    m_sourceLoc = loc;
  }

  /** Reads every document of the stream, not just the first. */
  public void setMultipart(boolean b) {
    multipart = b;
  }

  @Override
  public void close() throws XQueryException {
    super.close();
    try {
      reader.close();
    } catch (XMLStreamException e) {
      // nothing left to release
    }
  }

  protected Token fetchNext() throws XQueryException {
    if (!pending.isEmpty()) {
      return pending.poll();
    }
    TokenFactory tf = m_tokenFactory;
    try {
      while (true) {
        int event;
        if (!started) {
          started = true;
          event = reader.getEventType();
        } else if (finished || !reader.hasNext()) {
          return null;
        } else {
          event = reader.next();
        }
        switch (event) {
          case XMLStreamConstants.START_DOCUMENT:
            URIToken uri = systemId == null ? null : tf.createURI(systemId);
            return tf.createBeginDocument(uri, uri);
          case XMLStreamConstants.END_DOCUMENT:
            flushText();
            pending.add(tf.createEndDocument());
            finished = !multipart;
            return pending.poll();
          case XMLStreamConstants.START_ELEMENT:
            flushText();
            depth++;
            startElement(tf);
            return pending.poll();
          case XMLStreamConstants.END_ELEMENT:
            flushText();
            depth--;
            pending.add(tf.createEndElement());
            return pending.poll();
          case XMLStreamConstants.CHARACTERS:
          case XMLStreamConstants.CDATA:
          case XMLStreamConstants.SPACE:
            text.append(reader.getTextCharacters(), reader.getTextStart(), reader.getTextLength());
            break;
          case XMLStreamConstants.COMMENT:
            flushText();
            pending.add(tf.createComment(tf.createString(reader.getText())));
            return pending.poll();
          case XMLStreamConstants.PROCESSING_INSTRUCTION:
            flushText();
            String data = reader.getPIData();
            pending.add(tf.createPI(tf.createQName(reader.getPITarget()), tf.createString(data == null ? "" : data.trim())));
            return pending.poll();
          default:
            // DTD, entity references and the like carry no nodes
        }
      }
    } catch (XMLStreamException | RuntimeException e) {
      throw error(e, systemId, m_sourceLoc);
    }
  }

  private void startElement(TokenFactory tf) {
    int count = reader.getNamespaceCount();
    java.util.List<NamespaceBinding> ns = new java.util.ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      ns.add(tf.createNamespace(nonNull(reader.getNamespacePrefix(i)), nonNull(reader.getNamespaceURI(i))));
    }
    pending.add(tf.createBeginElement(tf.createQName(reader.getLocalName(), nonNull(reader.getNamespaceURI()), reader.getPrefix()),
        XQueryType.UNTYPED.profile(), count == 0 ? null : BasicTokenFactory.bindings(ns), null, null));
    for (int i = 0; i < reader.getAttributeCount(); i++) {
      pending.add(tf.createBeginAttribute(tf.createQName(reader.getAttributeLocalName(i), nonNull(reader.getAttributeNamespace(i)),
          reader.getAttributePrefix(i)), XQueryType.UNTYPEDATOMIC.profile()));
      pending.add(tf.createUntypedAtomic(reader.getAttributeValue(i)));
      pending.add(tf.createEndAttribute());
    }
  }

  private void flushText() {
    if (text.length() > 0) {
      if (!(depth == 0 || strip) || text.toString().trim().length() > 0) {
        pending.add(m_tokenFactory.createText(text.toString()));
      }
      text.setLength(0);
    }
  }

  private static String nonNull(String s) {
    return s == null ? "" : s;
  }

  /** The query error behind a parse failure: an XQueryException it carries, else a parse error. */
  public static XQueryException error(Exception e, String systemId, XQuerySourceLocation loc) {
    for (Throwable t = e; t != null; t = t instanceof XMLStreamException && ((XMLStreamException) t).getNestedException() != null
        && ((XMLStreamException) t).getNestedException() != t ? ((XMLStreamException) t).getNestedException() : t.getCause()) {
      if (t instanceof XQueryException) {
        return (XQueryException) t;
      }
      if (t.getCause() == t) {
        break;
      }
    }
    return XQueryDynamicException.PARSE_ERROR.create(loc, e, systemId == null ? "" : systemId, e.getMessage());
  }

  public TokenIterator clone(CloningContext cc) throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }
}
