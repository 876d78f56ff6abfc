// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.tokens;

import oracle.xml.xquery.types.XQueryTypeProfile;

/**
 * One event of the token stream that represents XDM sequences: an atomic value, or the begin,
 * end or content of a node or tuple. The kind tells which (see Kind).
 */
public interface Token {
  short getKind();

  QNameToken getTypeQName();

  XQueryTypeProfile getTypeProfile();

  /** A copy that stays valid after the producing iterator moves on. */
  Token materialize();

  /**
   * Token kind codes. 0x4000 marks the begin of a container and 0x2000 its end, 0x1000 node
   * content, 0x0C00 the typed atomic values (low byte = type) and 0x0400 xs:untypedAtomic.
   */
  public static final class Kind {
    public static final short TUPLE_SEPARATOR = 0x0002;
    public static final short UNTYPED_ATOMIC = 0x0401;
    public static final short STRING = 0x0C03;
    public static final short DECIMAL = 0x0C04;
    public static final short INTEGER = 0x0C05;
    public static final short DOUBLE = 0x0C06;
    public static final short FLOAT = 0x0C07;
    public static final short BOOLEAN = 0x0C08;
    public static final short HEX_BINARY = 0x0C0A;
    public static final short ANY_URI = 0x0C0C;
    public static final short DATE_TIME = 0x0C0D;
    public static final short DURATION = 0x0C0E;
    public static final short YEAR_MONTH_DURATION = 0x0C11;
    public static final short DAY_TIME_DURATION = 0x0C12;
    public static final short QNAME = 0x0C13;
    public static final short SEPARATOR = 0x1002;
    public static final short TEXT = 0x1004;
    public static final short PI = 0x1005;
    public static final short COMMENT = 0x1006;
    public static final short NAMESPACE = 0x1007;
    public static final short META = 0x1008;
    public static final short ARRAY_TUPLE = 0x100A;
    public static final short END_ATTRIBUTE = 0x2001;
    public static final short END_DOCUMENT = 0x2002;
    public static final short END_ELEMENT = 0x2003;
    public static final short END_TUPLE = 0x2004;
    public static final short END_PUT = 0x220D;
    public static final short BEGIN_TUPLE = 0x4004;
    public static final short BEGIN_PUT = 0x420D;
    public static final short BEGIN_ATTRIBUTE = 0x5001;
    public static final short BEGIN_DOCUMENT = 0x5002;
    public static final short BEGIN_ELEMENT = 0x5003;

    public static boolean isBegin(short kind) {
      return (kind & 0x4000) != 0;
    }

    public static boolean isEnd(Token t) {
      return (t.getKind() & 0x2000) != 0;
    }

    public static boolean isNode(Token t) {
      switch (t.getKind()) {
        case TEXT: case PI: case COMMENT: case NAMESPACE:
        case BEGIN_ATTRIBUTE: case BEGIN_DOCUMENT: case BEGIN_ELEMENT:
        case END_ATTRIBUTE: case END_DOCUMENT: case END_ELEMENT:
          return true;
        default:
          return false;
      }
    }

    public static boolean isSimple(Token t) {
      return isSimple(t.getKind());
    }

    /** True for atomic values. */
    public static boolean isSimple(short kind) {
      return kind == UNTYPED_ATOMIC || (kind & 0xFF00) == 0x0C00;
    }

    public static boolean isOneOf(Token t, short[] kinds) {
      return isOneOf(t.getKind(), kinds);
    }

    public static boolean isOneOf(short kind, short[] kinds) {
      for (short k : kinds) {
        if (k == kind) {
          return true;
        }
      }
      return false;
    }

    public static String toString(short kind) {
      switch (kind) {
        case TUPLE_SEPARATOR: return "tuple-separator";
        case UNTYPED_ATOMIC: return "xs:untypedAtomic";
        case STRING: return "xs:string";
        case DECIMAL: return "xs:decimal";
        case INTEGER: return "xs:integer";
        case DOUBLE: return "xs:double";
        case FLOAT: return "xs:float";
        case BOOLEAN: return "xs:boolean";
        case HEX_BINARY: return "xs:hexBinary";
        case ANY_URI: return "xs:anyURI";
        case DATE_TIME: return "xs:dateTime";
        case DURATION: return "xs:duration";
        case YEAR_MONTH_DURATION: return "xs:yearMonthDuration";
        case DAY_TIME_DURATION: return "xs:dayTimeDuration";
        case QNAME: return "xs:QName";
        case SEPARATOR: return "separator";
        case TEXT: return "text";
        case PI: return "processing-instruction";
        case COMMENT: return "comment";
        case NAMESPACE: return "namespace";
        case META: return "meta";
        case ARRAY_TUPLE: return "array-tuple";
        case END_ATTRIBUTE: return "end-attribute";
        case END_DOCUMENT: return "end-document";
        case END_ELEMENT: return "end-element";
        case END_TUPLE: return "end-tuple";
        case END_PUT: return "end-put";
        case BEGIN_TUPLE: return "begin-tuple";
        case BEGIN_PUT: return "begin-put";
        case BEGIN_ATTRIBUTE: return "begin-attribute";
        case BEGIN_DOCUMENT: return "begin-document";
        case BEGIN_ELEMENT: return "begin-element";
        default: return "kind-" + kind;
      }
    }
  }
}
