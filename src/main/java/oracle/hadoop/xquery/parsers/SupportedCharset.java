package oracle.hadoop.xquery.parsers;

import java.nio.charset.Charset;

/**
 * The encodings the XML splitter can scan. The splitter looks for markup byte by byte, so an
 * encoding qualifies only if every byte below 0x80 always stands for that ASCII character.
 */
public enum SupportedCharset {
  UTF_8("UTF-8"),
  US_ASCII("US-ASCII"),
  ISO_8859_1("ISO-8859-1"),
  ISO_8859_2("ISO-8859-2"),
  ISO_8859_5("ISO-8859-5"),
  ISO_8859_7("ISO-8859-7"),
  ISO_8859_9("ISO-8859-9"),
  ISO_8859_15("ISO-8859-15"),
  WINDOWS_1250("windows-1250"),
  WINDOWS_1251("windows-1251"),
  WINDOWS_1252("windows-1252");

  private final String m_name;

  private SupportedCharset(String name) {
    m_name = name;
  }

  /**
   * Returns the entry for the charset, UTF-8 when no charset is given, or null when the charset
   * cannot be scanned.
   */
  public static SupportedCharset of(Charset charset) {
    if (charset == null) {
      return UTF_8;
    }
    for (SupportedCharset sc : values()) {
      if (sc.m_name.equalsIgnoreCase(charset.name())) {
        return sc;
      }
    }
    return null;
  }
}
