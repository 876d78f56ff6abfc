// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.types;

import java.util.Arrays;
import java.util.Objects;
import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.util.Namespace;

/**
 * A sequence type: an item type with an occurrence (min..max, max -1 = unbounded). Item types are
 * item(), node(), document-node(...), element(...), text(), the atomic types (with their derivation
 * chain), the schema types xs:anyType and xs:untyped (used as type annotations), tuples and
 * choices. The type also serves as the profile of its values.
 */
public class XQueryType implements XQueryTypeProfile {
  /**
   * The kinds stop at document, element and text nodes. This stub has no attribute(), comment(),
   * processing-instruction() or namespace-node() kinds, all of which XQuery sequence types
   * include, so node() here only covers the three node kinds below.
   */
  private static final int K_EMPTY = 0, K_ITEM = 1, K_NODE = 2, K_DOCUMENT = 3, K_ELEMENT = 4, K_TEXT = 5,
      K_ATOMIC = 6, K_SCHEMA = 7, K_TUPLE = 8, K_CHOICE = 9;
  private static final String UNTYPED_NAME = "untyped";
  private static final Namespace XS = new Namespace("xs", "http://www.w3.org/2001/XMLSchema");

  private final int kind;
  /** Atomic/schema type name; for elements and documents, "untyped" content or null. */
  private final String name;
  /** Atomic: the base type; document: the element type of its content (or null). */
  private final XQueryType base;
  /** Tuple fields (null: any tuple) or choice alternatives. */
  private final XQueryType[] parts;
  private final int min;
  private final int max;
  private QNameToken typeQName;

  public static final XQueryType EMPTY_SEQ = new XQueryType(K_EMPTY, null, null, null, 0, 0);
  public static final XQueryType ITEM = item(K_ITEM);
  public static final XQueryType NODE = item(K_NODE);
  public static final XQueryType TEXT = item(K_TEXT);
  public static final XQueryType ANYELEMENT = new XQueryType(K_ELEMENT, null, null, null, 1, 1);
  public static final XQueryType UNTYPEDELEMENT = new XQueryType(K_ELEMENT, UNTYPED_NAME, null, null, 1, 1);
  public static final XQueryType DOCUMENT = new XQueryType(K_DOCUMENT, null, null, null, 1, 1);
  /** A document with untyped content: any untyped elements, text, comments, PIs. */
  public static final XQueryType UNTYPEDDOCUMENT = new XQueryType(K_DOCUMENT, UNTYPED_NAME, null, null, 1, 1);
  public static final XQueryType ANYTUPLE = new XQueryType(K_TUPLE, null, null, null, 1, 1);
  public static final XQueryType ANYTYPE = new XQueryType(K_SCHEMA, "anyType", null, null, 1, 1);
  public static final XQueryType UNTYPED = new XQueryType(K_SCHEMA, UNTYPED_NAME, ANYTYPE, null, 1, 1);

  public static final XQueryType ANYATOMICTYPE = atomic("anyAtomicType", null);
  public static final XQueryType STRING = atomic("string", ANYATOMICTYPE);
  public static final XQueryType UNTYPEDATOMIC = atomic("untypedAtomic", ANYATOMICTYPE);
  public static final XQueryType BOOLEAN = atomic("boolean", ANYATOMICTYPE);
  public static final XQueryType DECIMAL = atomic("decimal", ANYATOMICTYPE);
  public static final XQueryType INTEGER = atomic("integer", DECIMAL);
  public static final XQueryType LONG = atomic("long", INTEGER);
  public static final XQueryType INT = atomic("int", LONG);
  public static final XQueryType DOUBLE = atomic("double", ANYATOMICTYPE);
  public static final XQueryType FLOAT = atomic("float", ANYATOMICTYPE);
  public static final XQueryType QNAME = atomic("QName", ANYATOMICTYPE);
  public static final XQueryType HEXBINARY = atomic("hexBinary", ANYATOMICTYPE);
  public static final XQueryType DATETIME = atomic("dateTime", ANYATOMICTYPE);
  private static final XQueryType DURATION = atomic("duration", ANYATOMICTYPE);
  public static final XQueryType YEARMONTHDURATION = atomic("yearMonthDuration", DURATION);
  public static final XQueryType DAYTIMEDURATION = atomic("dayTimeDuration", DURATION);

  public static final XQueryType ANYATOMICTYPE_PLUS = of(ANYATOMICTYPE, 3);
  public static final XQueryType ANYATOMICTYPE_QUES = of(ANYATOMICTYPE, 2);
  public static final XQueryType ANYATOMICTYPE_STAR = of(ANYATOMICTYPE, 4);
  public static final XQueryType ANYELEMENT_QUES = of(ANYELEMENT, 2);
  public static final XQueryType ANYELEMENT_STAR = of(ANYELEMENT, 4);
  public static final XQueryType INT_QUES = of(INT, 2);
  public static final XQueryType ITEM_QUES = of(ITEM, 2);
  public static final XQueryType ITEM_STAR = of(ITEM, 4);
  public static final XQueryType STRING_QUES = of(STRING, 2);
  public static final XQueryType STRING_STAR = of(STRING, 4);
  public static final XQueryType TEXT_QUES = of(TEXT, 2);
  public static final XQueryType TEXT_STAR = of(TEXT, 4);
  public static final XQueryType UNTYPEDDOCUMENT_QUES = of(UNTYPEDDOCUMENT, 2);

  /**
   * Only these sixteen atomic types exist in this stub, so atomic(localName) gives null for other
   * built-in XQuery atomic types such as xs:date or xs:anyURI, which the XQuery type system
   * defines.
   */
  private static final XQueryType[] ATOMICS = {ANYATOMICTYPE, STRING, UNTYPEDATOMIC, BOOLEAN, DECIMAL,
      INTEGER, LONG, INT, DOUBLE, FLOAT, QNAME, HEXBINARY, DATETIME, DURATION, YEARMONTHDURATION,
      DAYTIMEDURATION};

  private XQueryType(int kind, String name, XQueryType base, XQueryType[] parts, int min, int max) {
    this.kind = kind;
    this.name = name;
    this.base = base;
    this.parts = parts;
    this.min = min;
    this.max = max;
  }

  private static XQueryType item(int kind) {
    return new XQueryType(kind, null, null, null, 1, 1);
  }

  private static XQueryType atomic(String name, XQueryType base) {
    return new XQueryType(K_ATOMIC, name, base, null, 1, 1);
  }

  /** The built-in atomic type xs:localName, or null. */
  public static XQueryType atomic(String localName) {
    for (XQueryType t : ATOMICS) {
      if (t.name.equals(localName)) {
        return t;
      }
    }
    return null;
  }

  /** The type with an occurrence: 1 exactly one, 2 '?', 3 '+', 4 '*' (applied to t's own). */
  public static XQueryType of(XQueryType t, int occurrence) {
    return of(t, occurrence == 2 || occurrence == 4 ? 0 : 1, occurrence >= 3 ? -1 : 1);
  }

  /** document-node(...) or a tuple type built by XQueryTypeDocumentNode / XQueryTypeFixedTupleNode. */
  public static XQueryType of(XQueryTypeNode node, XQueryTypeManager manager) {
    return node.toType();
  }

  static XQueryType document(XQueryType content) {
    return new XQueryType(K_DOCUMENT, null, content == null ? null : content.primeType(), null, 1, 1);
  }

  static XQueryType tuple(XQueryType[] fields) {
    return new XQueryType(K_TUPLE, null, null, fields.clone(), 1, 1);
  }

  public static XQueryType starOf(XQueryType t) {
    return of(t, 4);
  }

  /** Either a or b. */
  public static XQueryType alternateOf(XQueryType a, XQueryType b) {
    if (a.isSubtypeOf(b)) {
      return b;
    }
    if (b.isSubtypeOf(a)) {
      return a;
    }
    return new XQueryType(K_CHOICE, null, null, new XQueryType[] {a, b}, 1, 1);
  }

  private XQueryType withOccurrence(int nmin, int nmax) {
    return nmin == min && nmax == max ? this : new XQueryType(kind, name, base, parts, nmin, nmax);
  }

  public XQueryTypeProfile profile() {
    return primeType();
  }

  /** The item type, exactly once. */
  public XQueryType primeType() {
    return kind == K_EMPTY ? this : withOccurrence(1, 1);
  }

  /** The name of the atomic or schema type, or of the element's type annotation. */
  public QNameToken getTypeQName() {
    if (typeQName == null) {
      String local = kind == K_ATOMIC || kind == K_SCHEMA ? name
          : kind == K_ELEMENT ? (name != null ? name : "anyType") : null;
      typeQName = local == null ? null : XS.createQName(local);
    }
    return typeQName;
  }

  public boolean isSubtypeOf(XQueryType t) {
    if (max == 0) {
      return t.allowsEmpty();
    }
    if (kind == K_CHOICE) {
      for (XQueryType p : parts) {
        if (!of(p, min, max).isSubtypeOf(t)) {
          return false;
        }
      }
      return true;
    }
    if (t.kind == K_CHOICE) {
      for (XQueryType p : t.parts) {
        XQueryType alt = of(p, t.min, t.max);
        if (alt.kind == K_CHOICE ? isSubtypeOf(alt) : occursIn(alt) && itemSubtype(this, alt)) {
          return true;
        }
      }
      return false;
    }
    return occursIn(t) && itemSubtype(this, t);
  }

  /** t with its occurrence multiplied by omin..omax (max -1 = unbounded). */
  private static XQueryType of(XQueryType t, int omin, int omax) {
    int nmax = t.max == 0 || omax == 0 ? 0 : t.max == -1 || omax == -1 ? -1 : t.max * omax;
    return t.withOccurrence(t.min * omin, nmax);
  }

  private boolean allowsEmpty() {
    if (kind == K_CHOICE && min > 0) {
      for (XQueryType p : parts) {
        if (p.allowsEmpty()) {
          return true;
        }
      }
    }
    return min == 0;
  }

  private boolean occursIn(XQueryType t) {
    return t.min <= min && (t.max == -1 || (max != -1 && max <= t.max));
  }

  private static boolean itemSubtype(XQueryType a, XQueryType b) {
    switch (b.kind) {
      case K_ITEM:
        return true;
      case K_NODE:
        return a.kind == K_NODE || a.kind == K_DOCUMENT || a.kind == K_ELEMENT || a.kind == K_TEXT;
      case K_TEXT:
        return a.kind == K_TEXT;
      case K_ELEMENT:
        // Elements match by type annotation only. This stub has no element-name test, unlike
        // XQuery's element(N, T), so two element types with different names but the same
        // annotation count as the same here.
        return a.kind == K_ELEMENT && (b.name == null || b.name.equals(a.name));
      case K_DOCUMENT:
        if (a.kind != K_DOCUMENT) {
          return false;
        }
        if (b.base != null) {
          return a.base != null && itemSubtype(a.base, b.base);
        }
        return b.name == null || UNTYPED_NAME.equals(a.name) || (a.base != null && UNTYPED_NAME.equals(a.base.name));
      case K_ATOMIC:
      case K_SCHEMA:
        for (XQueryType t = a; t != null; t = t.base) {
          if (t.kind == b.kind && t.name.equals(b.name)) {
            return true;
          }
        }
        return b.kind == K_SCHEMA && b.base == null && (a.kind == K_ATOMIC || a.kind == K_SCHEMA);
      case K_TUPLE:
        if (a.kind != K_TUPLE || b.parts == null) {
          return a.kind == K_TUPLE;
        }
        if (a.parts == null || a.parts.length != b.parts.length) {
          return false;
        }
        for (int i = 0; i < a.parts.length; i++) {
          if (!a.parts[i].isSubtypeOf(b.parts[i])) {
            return false;
          }
        }
        return true;
      default:
        return false;
    }
  }

  /**
   * Whether a value of this (atomic) type can be cast to t; with maybe, also when it depends on
   * the value (from xs:anyAtomicType).
   */
  public boolean isCastableTo(XQueryType t, boolean maybe) {
    XQueryType s = primeType();
    XQueryType d = t.primeType();
    if (s.isSubtypeOf(d)) {
      return true;
    }
    if (s.kind != K_ATOMIC || d.kind != K_ATOMIC) {
      return false;
    }
    if (isOneOf(d, STRING, UNTYPEDATOMIC) || isOneOf(s, STRING, UNTYPEDATOMIC)) {
      return true;
    }
    if (s.equals(ANYATOMICTYPE)) {
      return maybe;
    }
    boolean sNum = isOneOf(s, DECIMAL, DOUBLE, FLOAT, BOOLEAN);
    boolean dNum = isOneOf(d, DECIMAL, DOUBLE, FLOAT, BOOLEAN);
    return (sNum && dNum) || (isOneOf(s, DURATION) && isOneOf(d, DURATION));
  }

  private static boolean isOneOf(XQueryType t, XQueryType... types) {
    for (XQueryType x : types) {
      if (itemSubtype(t, x)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof XQueryType)) {
      return false;
    }
    XQueryType t = (XQueryType) o;
    return kind == t.kind && min == t.min && max == t.max && Objects.equals(name, t.name)
        && Objects.equals(base, t.base) && Arrays.equals(parts, t.parts);
  }

  @Override
  public int hashCode() {
    return Objects.hash(kind, name, min, max);
  }

  /** The XQuery spelling of the type. */
  @Override
  public String toString() {
    String item;
    switch (kind) {
      case K_EMPTY:
        return "empty-sequence()";
      case K_ITEM:
        item = "item()";
        break;
      case K_NODE:
        item = "node()";
        break;
      case K_TEXT:
        item = "text()";
        break;
      case K_ELEMENT:
        item = name == null ? "element()" : "element(*, xs:" + name + ")";
        break;
      case K_DOCUMENT:
        item = base != null ? "document-node(" + base + ")" : name == null ? "document-node()"
            : "document-node(element(*, xs:untyped)*)";
        break;
      case K_TUPLE:
        item = parts == null ? "tuple()" : "tuple" + Arrays.toString(parts);
        break;
      case K_CHOICE:
        item = "(" + parts[0] + " | " + parts[1] + ")";
        break;
      default:
        item = "xs:" + name;
    }
    if (min == 1 && max == 1) {
      return item;
    }
    return item + (max == 1 ? "?" : min == 0 ? "*" : "+");
  }
}
