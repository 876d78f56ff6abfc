/*
 * The record reader works on raw bytes. nextKeyValue scans for '<' and calls markup() to classify
 * each tag. match() decides whether the tag starts a split element and which namespace
 * declarations to add. readToEnd copies the rest of the element into m_record by counting nested
 * tags, and createReader wraps that text, with entity and namespace declarations, in a StAX
 * reader. Every scan goes through read(), which advances m_pos and copies each byte into m_record
 * while m_keep is set.
 */
package oracle.hadoop.xquery.mapreduce;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.hadoop.xquery.parsers.ConfigurationUtil;
import oracle.hadoop.xquery.parsers.SupportedCharset;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.compress.CodecPool;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * Splits XML files into records, one per element whose name is in the split set. The key is the
 * byte offset of the element's start tag and the value a reader over a document holding just that
 * element.
 * <p>
 * Files are split by byte range (the job's split-min/split-max apply). A split scans its range for
 * start tags of split elements; an element whose start tag begins inside the range belongs to it,
 * and is read to its end tag even past the range. Prefixes in the file are resolved against the
 * split namespaces (and the prefixes of the split names), and declarations on the start tag
 * itself; the split namespaces are declared on each record's element so that its prefixes stay
 * bound, and the split entities are declared for each record. Compressed files are not split.
 * Split elements nested within split elements are not supported, nor are split boundaries that
 * fall inside a comment or CDATA section holding what looks like a split element's start tag.
 */
public class XMLStreamInputFormat extends FileInputFormat<LongWritable, XMLStreamReader> {
  private static final String KEY_NAMES = "oracle.hadoop.xquery.xmlf.split.names";
  private static final String KEY_NAMESPACES = "oracle.hadoop.xquery.xmlf.split.namespaces";
  private static final String KEY_ENTITIES = "oracle.hadoop.xquery.xmlf.split.entities";
  private static final String KEY_CHARSET = "oracle.hadoop.xquery.xmlf.split.charset";

  public static void setSplitNames(Job job, Set<QName> names) {
    job.getConfiguration().set(KEY_NAMES, ConfigurationUtil.encodeQNames(names));
  }

  /** Prefix to URI, the prefix "" standing for the default namespace. */
  public static void setSplitNamespaces(Job job, Map<String, String> namespaces) {
    job.getConfiguration().set(KEY_NAMESPACES, ConfigurationUtil.encodeNamespaces(namespaces));
  }

  /** Entity name to replacement text. */
  public static void setSplitEntities(Job job, Map<String, String> entities) {
    job.getConfiguration().set(KEY_ENTITIES, ConfigurationUtil.encodeEntities(entities));
  }

  /** The encoding of the files; UTF-8 when not set. */
  public static void setCharset(Job job, Charset charset) {
    job.getConfiguration().set(KEY_CHARSET, charset.name());
  }

  @Override
  protected boolean isSplitable(JobContext context, Path file) {
    // This matches the reader, which reads a compressed file from offset 0 to its end without
    // seeking, so such a file must be a single split.
    return new CompressionCodecFactory(context.getConfiguration()).getCodec(file) == null;
  }

  @Override
  public RecordReader<LongWritable, XMLStreamReader> createRecordReader(InputSplit split, TaskAttemptContext context) {
    return new XMLStreamRecordReader();
  }

  private static final class XMLStreamRecordReader extends RecordReader<LongWritable, XMLStreamReader> {
    // Kinds of markup returned by markup()
    private static final int EOF = -1;
    private static final int START = 0;
    private static final int EMPTY = 1;
    private static final int END = 2;
    private static final int OTHER = 3;

    /**
     * Finds each xmlns or xmlns:prefix attribute. Group 1 is the prefix (absent for the default
     * namespace) and group 2 or 3 is the value in double or single quotes; xmlns:a='u' gives a and
     * u.
     */
    private static final Pattern XMLNS =
        Pattern.compile("xmlns(?::([^\\s=]+))?\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    private Set<QName> m_names;
    private final Set<String> m_localNames = new HashSet<String>();
    /**
     * Prefix to URI, used to resolve tag names and to declare namespaces on each record.
     * Configured split namespaces override the prefixes taken from split names.
     */
    private final Map<String, String> m_namespaces = new HashMap<String, String>();
    private String m_entityDecls;
    private Charset m_charset;
    private XMLInputFactory m_factory;
    private String m_systemId;

    private FSDataInputStream m_fileIn;
    private InputStream m_in;
    private Decompressor m_decompressor;
    private boolean m_compressed;
    private long m_start;
    private long m_length;
    /**
     * First offset at which a '<' can no longer start a record: the split end, or Long.MAX_VALUE
     * for a compressed file.
     */
    private long m_end;
    /**
     * Offset of the next byte read() returns: the file offset when uncompressed, the offset in the
     * decompressed stream when compressed. Record keys come from it.
     */
    private long m_pos;
    private final byte[] m_buf = new byte[65536];
    private int m_bufPos;
    private int m_bufLen;

    private final ByteArrayOutputStream m_record = new ByteArrayOutputStream();
    private boolean m_keep;
    private String m_qname;

    private final LongWritable m_key = new LongWritable();
    private XMLStreamReader m_value;

    @Override
    public void initialize(InputSplit genericSplit, TaskAttemptContext context) throws IOException {
      FileSplit split = (FileSplit) genericSplit;
      Configuration conf = context.getConfiguration();
      Path path = split.getPath();
      m_systemId = path.toUri().toString();

      String names = conf.get(KEY_NAMES);
      if (names == null) {
        throw new IOException("no split names set for " + m_systemId);
      }
      m_names = ConfigurationUtil.decodeQNames(names);
      for (QName name : m_names) {
        m_localNames.add(name.getLocalPart());
        if (!name.getPrefix().isEmpty()) {
          m_namespaces.put(name.getPrefix(), name.getNamespaceURI());
        }
      }
      String namespaces = conf.get(KEY_NAMESPACES);
      if (namespaces != null) {
        m_namespaces.putAll(ConfigurationUtil.decodeNamespaces(namespaces));
      }
      StringBuilder decls = new StringBuilder();
      String entities = conf.get(KEY_ENTITIES);
      if (entities != null) {
        for (Map.Entry<String, String> e : ConfigurationUtil.decodeEntities(entities).entrySet()) {
          // Inside the quoted entity value, '"' would end the literal and '%' would start a
          // parameter entity reference. Both become character references, which the parser expands
          // when it reads the declaration.
          String value = e.getValue().replace("\"", "&#34;").replace("%", "&#37;");
          decls.append("<!ENTITY ").append(e.getKey()).append(" \"").append(value).append("\">");
        }
      }
      m_entityDecls = decls.toString();
      m_charset = Charset.forName(conf.get(KEY_CHARSET, "UTF-8"));
      // The scanner compares single bytes against ASCII '<', '>', '/', '!', '?' and quotes, so
      // charsets that SupportedCharset.of returns null for are refused.
      if (SupportedCharset.of(m_charset) == null) {
        throw new IOException("unsupported charset for splitting: " + m_charset.name());
      }

      m_factory = XMLInputFactory.newFactory();
      m_factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
      // DTD support and entity replacement let the internal subset built in createReader define
      // and expand the split entities.
      m_factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.TRUE);
      m_factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.TRUE);
      m_factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

      m_start = split.getStart();
      m_length = split.getLength();
      m_fileIn = path.getFileSystem(conf).open(path);
      CompressionCodec codec = new CompressionCodecFactory(conf).getCodec(path);
      if (codec != null) {
        m_compressed = true;
        m_decompressor = CodecPool.getDecompressor(codec);
        m_in = codec.createInputStream(m_fileIn, m_decompressor);
        m_pos = 0;
        m_end = Long.MAX_VALUE;
      } else {
        // A tag whose '<' lies before the split start belongs to the previous split, so scanning
        // begins at the split's first byte.
        m_fileIn.seek(m_start);
        m_in = m_fileIn;
        m_pos = m_start;
        m_end = m_start + m_length;
      }
    }

    @Override
    public boolean nextKeyValue() throws IOException {
      m_value = null;
      // Only a '<' read before m_end can start a record, so a start tag on a boundary is claimed
      // by the split holding its '<'. The element itself may run past m_end.
      while (m_pos < m_end) {
        int c = read();
        if (c < 0) {
          return false;
        }
        if (c != '<') {
          continue;
        }
        // read() has already moved past the '<', so the tag's offset is one less. The '<' is
        // written by hand because it was read while m_keep was false.
        long tagStart = m_pos - 1;
        m_record.reset();
        m_record.write('<');
        m_keep = true;
        int kind = markup();
        // Only start and empty tags can open a record. The tag is decoded so its name and xmlns
        // attributes can be matched.
        String nsDecls = (kind == START || kind == EMPTY) ? match(m_record.toString(m_charset)) : null;
        if (nsDecls != null) {
          if (kind == START) {
            // An empty tag is already complete. A start tag needs its content and end tag copied
            // before the reader is built.
            readToEnd(tagStart);
          }
          m_keep = false;
          m_key.set(tagStart);
          m_value = createReader(nsDecls);
          return true;
        }
        m_keep = false;
        if (kind == EOF) {
          return false;
        }
      }
      return false;
    }

    /**
     * Returns the namespace declarations to add to the start tag if it names a split element,
     * else null. Sets m_qname to the tag's name.
     */
    private String match(String tag) {
      // The name ends at whitespace, '/' or '>'. For <a:item xmlns:a='u' id='1'> the name is
      // a:item, the prefix a and the local part item.
      int i = 1;
      while (i < tag.length() && " \t\r\n/>".indexOf(tag.charAt(i)) < 0) {
        i++;
      }
      m_qname = tag.substring(1, i);
      int colon = m_qname.indexOf(':');
      String prefix = colon < 0 ? "" : m_qname.substring(0, colon);
      String local = m_qname.substring(colon + 1);
      if (!m_localNames.contains(local)) {
        return null;
      }
      Map<String, String> own = new HashMap<String, String>();
      Matcher m = XMLNS.matcher(tag.substring(i));
      while (m.find()) {
        own.put(m.group(1) == null ? "" : m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
      }
      // Declarations on the tag itself win over configured prefixes. An unbound prefix rejects the
      // tag; a tag with no prefix and no default namespace is in no namespace.
      String uri = own.containsKey(prefix) ? own.get(prefix) : m_namespaces.get(prefix);
      if (uri == null) {
        if (!prefix.isEmpty()) {
          return null;
        }
        uri = "";
      }
      // QName equality ignores the prefix, so the tag matches any split name with the same URI and
      // local part.
      if (!m_names.contains(new QName(uri, local))) {
        return null;
      }
      StringBuilder decls = new StringBuilder();
      for (Map.Entry<String, String> e : m_namespaces.entrySet()) {
        // Each configured prefix that the tag does not declare itself is added, so prefixes used
        // inside the record stay bound when it is parsed alone. &, < and '"' are escaped so the
        // URI stays one attribute value.
        if (!own.containsKey(e.getKey())) {
          decls.append(e.getKey().isEmpty() ? " xmlns" : " xmlns:" + e.getKey()).append("=\"")
              .append(e.getValue().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"))
              .append('"');
        }
      }
      return decls.toString();
    }

    /** Reads the rest of an element whose start tag has just been read. */
    private void readToEnd(long tagStart) throws IOException {
      // Counts open elements: START adds one, END subtracts one, EMPTY and OTHER leave the count
      // as is. For <item><a/><b>x</b></item> it goes 1, 1, 2, 1, 0.
      int depth = 1;
      while (depth > 0) {
        int c = read();
        int kind = c == '<' ? markup() : OTHER;
        // c is checked too because at end of input c is not '<', so kind is OTHER rather than EOF.
        if (c < 0 || kind == EOF) {
          throw new IOException("unterminated element " + m_qname + " at byte " + tagStart + " of " + m_systemId);
        }
        if (kind == START) {
          depth++;
        } else if (kind == END) {
          depth--;
        }
      }
    }

    private XMLStreamReader createReader(String nsDecls) throws IOException {
      String text = m_record.toString(m_charset);
      // Declarations go right after the element name: <item id='1'> with the declarations
      // xmlns="u" becomes <item xmlns="u" id='1'>.
      int nameEnd = 1 + m_qname.length();
      StringBuilder doc = new StringBuilder(text.length() + nsDecls.length() + m_entityDecls.length() + 32);
      // A DOCTYPE named after the element carries the split entities as an internal subset. With
      // no entities, the record is parsed without a DTD.
      if (!m_entityDecls.isEmpty()) {
        doc.append("<!DOCTYPE ").append(m_qname).append(" [").append(m_entityDecls).append("]>");
      }
      doc.append(text, 0, nameEnd).append(nsDecls).append(text, nameEnd, text.length());
      try {
        XMLStreamReader reader = m_factory.createXMLStreamReader(m_systemId, new StringReader(doc.toString()));
        // The filter drops the DTD event, so a record with entities yields the same kinds of
        // events as one without.
        return m_entityDecls.isEmpty() ? reader
            : m_factory.createFilteredReader(reader, r -> r.getEventType() != XMLStreamConstants.DTD);
      } catch (XMLStreamException e) {
        throw new IOException(e);
      }
    }

    /**
     * Reads the markup following a '&lt;' and returns its kind. Comments, CDATA sections,
     * processing instructions and declarations are skipped whole.
     */
    private int markup() throws IOException {
      // The byte after '<' chooses the branch: '!' for comments, CDATA and declarations, '?' for
      // processing instructions, anything else for a start or end tag.
      int c = read();
      switch (c) {
      case -1:
        return EOF;
      case '!':
        c = read();
        if (c == '-') {
          return read() < 0 ? EOF : skipPast("-->");
        } else if (c == '[') {
          return skipPast("]]>");
        }
        // Other <! declarations end at the first '>' outside quotes and brackets, so a DOCTYPE's
        // internal subset is skipped whole.
        for (int quote = 0, depth = 0; c >= 0; c = read()) {
          if (quote != 0) {
            if (c == quote) {
              quote = 0;
            }
          } else if (c == '"' || c == '\'') {
            quote = c;
          } else if (c == '[') {
            depth++;
          } else if (c == ']') {
            depth--;
          } else if (c == '>' && depth <= 0) {
            return OTHER;
          }
        }
        return EOF;
      case '?':
        return skipPast("?>");
      default:
        boolean endTag = c == '/';
        // A '>' inside a quoted value does not end the tag. A tag is empty when the byte before
        // '>' is '/', as in <br/>; <a x="/"> stays a start tag because prev is then the quote.
        for (int quote = 0, prev = 0; c >= 0; prev = c, c = read()) {
          if (quote != 0) {
            if (c == quote) {
              quote = 0;
            }
          } else if (c == '"' || c == '\'') {
            quote = c;
          } else if (c == '>') {
            return endTag ? END : prev == '/' ? EMPTY : START;
          }
        }
        return EOF;
      }
    }

    /**
     * Keeps the last n bytes in window and returns OTHER once they equal end, or EOF if input runs
     * out first.
     */
    private int skipPast(String end) throws IOException {
      int n = end.length();
      int[] window = new int[n];
      while (true) {
        int c = read();
        if (c < 0) {
          return EOF;
        }
        System.arraycopy(window, 1, window, 0, n - 1);
        window[n - 1] = c;
        int i = 0;
        while (i < n && window[i] == end.charAt(i)) {
          i++;
        }
        if (i == n) {
          return OTHER;
        }
      }
    }

    private int read() throws IOException {
      if (m_bufPos == m_bufLen) {
        m_bufPos = 0;
        // read returns -1 at end of input; it is clamped to 0 so that an empty buffer marks the
        // end.
        m_bufLen = Math.max(0, m_in.read(m_buf, 0, m_buf.length));
        if (m_bufLen == 0) {
          return -1;
        }
      }
      m_pos++;
      // The mask keeps bytes at 0 to 255, apart from the -1 end marker.
      int c = m_buf[m_bufPos++] & 0xff;
      if (m_keep) {
        m_record.write(c);
      }
      return c;
    }

    @Override
    public LongWritable getCurrentKey() {
      return m_key;
    }

    @Override
    public XMLStreamReader getCurrentValue() {
      return m_value;
    }

    @Override
    public float getProgress() throws IOException {
      // For a compressed file, progress counts compressed bytes consumed, since m_length is the
      // stored length while m_pos counts decompressed bytes. The result is capped at 1 because a
      // record may run past the split.
      long done = (m_compressed ? m_fileIn.getPos() : m_pos) - m_start;
      return m_length <= 0 ? 1.0f : Math.min(1.0f, done / (float) m_length);
    }

    @Override
    public void close() throws IOException {
      try {
        if (m_in != null) {
          m_in.close();
        }
      } finally {
        m_in = null;
        if (m_decompressor != null) {
          CodecPool.returnDecompressor(m_decompressor);
          m_decompressor = null;
        }
      }
    }
  }
}
