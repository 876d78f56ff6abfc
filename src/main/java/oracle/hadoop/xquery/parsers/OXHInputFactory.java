/*
 * Wraps a StAX input factory and passes most calls straight to it. What it changes is how system
 * IDs are opened: a StreamSource with only a system ID, and each external entity asked of the
 * default resolver, is opened as a URL whose handler comes from the given URLStreamHandlerFactory.
 * A system ID without a scheme is read as a local file. A stream opened for a StreamSource is
 * closed together with the reader it feeds.
 */
package oracle.hadoop.xquery.parsers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.net.URLStreamHandlerFactory;

import javax.xml.stream.EventFilter;
import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLReporter;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;
import javax.xml.stream.util.XMLEventAllocator;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/**
 * The StAX parser factory handed to the XQuery engine for parsing XML. Parsing is left to the
 * StAX implementation on the class path; what this factory adds is that system IDs, including
 * hdfs: and the other Hadoop file system URLs, are opened through the given URL stream handler
 * factory. External entities are off unless the property
 * {@link XMLInputFactory#IS_SUPPORTING_EXTERNAL_ENTITIES} is set, and the default resolver opens
 * them the same way.
 */
public final class OXHInputFactory extends XMLInputFactory {
  private final URLStreamHandlerFactory m_handlerFactory;
  /**
   * The delegate: properties, the resolver and the reporter set on this factory all land on it.
   */
  private final XMLInputFactory m_factory;

  public OXHInputFactory(URLStreamHandlerFactory handlerFactory) {
    m_handlerFactory = handlerFactory;
    // newFactory picks the StAX implementation found on the class path.
    m_factory = XMLInputFactory.newFactory();
    m_factory.setProperty(IS_NAMESPACE_AWARE, Boolean.TRUE);
    m_factory.setProperty(IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    m_factory.setXMLResolver(new XMLResolver() {
      public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace)
          throws XMLStreamException {
        try {
          // The entity's system ID is resolved against the including document's base URI when
          // there is one, so x.ent against /data/doc.xml gives /data/x.ent. URI.create rejects bad
          // syntax with IllegalArgumentException, which is wrapped here.
          URI uri = baseURI != null ? URI.create(baseURI).resolve(systemID) : URI.create(systemID);
          return open(uri.toString());
        } catch (IllegalArgumentException e) {
          throw new XMLStreamException(e);
        }
      }
    });
  }

  /**
   * Opens a system ID; one without a scheme is a local file name.
   */
  private InputStream open(String systemId) throws XMLStreamException {
    try {
      URI uri = URI.create(systemId);
      // With no scheme the ID is a local file name, made absolute against the working directory
      // and turned into a file: URI.
      if (uri.getScheme() == null) {
        uri = new File(systemId).getAbsoluteFile().toURI();
      }
      // The handler the factory returns for the scheme is passed to URL, which opens the stream
      // with it. A MalformedURLException is an IOException and is wrapped as well.
      return new URL(null, uri.toString(), m_handlerFactory.createURLStreamHandler(uri.getScheme())).openStream();
    } catch (IOException | IllegalArgumentException e) {
      throw new XMLStreamException("cannot open " + systemId, e);
    }
  }

  public XMLStreamReader createXMLStreamReader(Source source) throws XMLStreamException {
    if (source instanceof StreamSource) {
      StreamSource ss = (StreamSource) source;
      // Only a source with neither a stream nor a reader is opened here; one that already has its
      // input goes to the delegate unchanged.
      if (ss.getInputStream() == null && ss.getReader() == null && ss.getSystemId() != null) {
        final InputStream in = open(ss.getSystemId());
        XMLStreamReader reader;
        try {
          reader = m_factory.createXMLStreamReader(ss.getSystemId(), in);
        } catch (XMLStreamException | RuntimeException e) {
          // The stream just opened has no other owner yet, so it is closed before the failure is
          // rethrown.
          closeQuietly(in);
          throw e;
        }
        // Closes the stream opened here along with the reader
        return new StreamReaderDelegate(reader) {
          // A StAX reader's close() does not close its underlying input, so the stream is closed
          // here after it.
          public void close() throws XMLStreamException {
            try {
              super.close();
            } finally {
              closeQuietly(in);
            }
          }
        };
      }
    }
    return m_factory.createXMLStreamReader(source);
  }

  /**
   * A failure to close is dropped, so it cannot hide the exception being rethrown or the outcome
   * of close().
   */
  private static void closeQuietly(InputStream in) {
    try {
      in.close();
    } catch (IOException e) {
      // nothing more to release
    }
  }

  public XMLEventReader createXMLEventReader(Source source) throws XMLStreamException {
    // Built on createXMLStreamReader(Source), so an event reader for a source with only a system
    // ID gets the same opening and closing.
    return m_factory.createXMLEventReader(createXMLStreamReader(source));
  }

  public XMLStreamReader createXMLStreamReader(Reader reader) throws XMLStreamException {
    // From here on, input is handed straight to the delegate; a system ID passed together with a
    // stream or reader is not opened by this class.
    return m_factory.createXMLStreamReader(reader);
  }

  public XMLStreamReader createXMLStreamReader(InputStream stream) throws XMLStreamException {
    return m_factory.createXMLStreamReader(stream);
  }

  public XMLStreamReader createXMLStreamReader(InputStream stream, String encoding) throws XMLStreamException {
    return m_factory.createXMLStreamReader(stream, encoding);
  }

  public XMLStreamReader createXMLStreamReader(String systemId, InputStream stream) throws XMLStreamException {
    return m_factory.createXMLStreamReader(systemId, stream);
  }

  public XMLStreamReader createXMLStreamReader(String systemId, Reader reader) throws XMLStreamException {
    return m_factory.createXMLStreamReader(systemId, reader);
  }

  public XMLEventReader createXMLEventReader(Reader reader) throws XMLStreamException {
    return m_factory.createXMLEventReader(reader);
  }

  public XMLEventReader createXMLEventReader(String systemId, Reader reader) throws XMLStreamException {
    return m_factory.createXMLEventReader(systemId, reader);
  }

  public XMLEventReader createXMLEventReader(XMLStreamReader reader) throws XMLStreamException {
    return m_factory.createXMLEventReader(reader);
  }

  public XMLEventReader createXMLEventReader(InputStream stream) throws XMLStreamException {
    return m_factory.createXMLEventReader(stream);
  }

  public XMLEventReader createXMLEventReader(InputStream stream, String encoding) throws XMLStreamException {
    return m_factory.createXMLEventReader(stream, encoding);
  }

  public XMLEventReader createXMLEventReader(String systemId, InputStream stream) throws XMLStreamException {
    return m_factory.createXMLEventReader(systemId, stream);
  }

  public XMLStreamReader createFilteredReader(XMLStreamReader reader, StreamFilter filter) throws XMLStreamException {
    return m_factory.createFilteredReader(reader, filter);
  }

  public XMLEventReader createFilteredReader(XMLEventReader reader, EventFilter filter) throws XMLStreamException {
    return m_factory.createFilteredReader(reader, filter);
  }

  public XMLResolver getXMLResolver() {
    return m_factory.getXMLResolver();
  }

  public void setXMLResolver(XMLResolver resolver) {
    // Replaces the resolver set in the constructor, after which entities are no longer opened
    // through the handler factory.
    m_factory.setXMLResolver(resolver);
  }

  public XMLReporter getXMLReporter() {
    return m_factory.getXMLReporter();
  }

  public void setXMLReporter(XMLReporter reporter) {
    m_factory.setXMLReporter(reporter);
  }

  public void setProperty(String name, Object value) {
    // Setting IS_SUPPORTING_EXTERNAL_ENTITIES to true here lets the resolver from the constructor
    // be used.
    m_factory.setProperty(name, value);
  }

  public Object getProperty(String name) {
    return m_factory.getProperty(name);
  }

  public boolean isPropertySupported(String name) {
    return m_factory.isPropertySupported(name);
  }

  public void setEventAllocator(XMLEventAllocator allocator) {
    m_factory.setEventAllocator(allocator);
  }

  public XMLEventAllocator getEventAllocator() {
    return m_factory.getEventAllocator();
  }
}
