// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.types;

public class XQueryType {
  public static final XQueryType ANYATOMICTYPE = new XQueryType();
  public static final XQueryType ANYATOMICTYPE_PLUS = new XQueryType();
  public static final XQueryType ANYATOMICTYPE_QUES = new XQueryType();
  public static final XQueryType ANYATOMICTYPE_STAR = new XQueryType();
  public static final XQueryType ANYELEMENT_QUES = new XQueryType();
  public static final XQueryType ANYELEMENT_STAR = new XQueryType();
  public static final XQueryType ANYTUPLE = new XQueryType();
  public static final XQueryType ANYTYPE = new XQueryType();
  public static final XQueryType BOOLEAN = new XQueryType();
  public static final XQueryType DATETIME = new XQueryType();
  public static final XQueryType DAYTIMEDURATION = new XQueryType();
  public static final XQueryType DECIMAL = new XQueryType();
  public static final XQueryType DOUBLE = new XQueryType();
  public static final XQueryType EMPTY_SEQ = new XQueryType();
  public static final XQueryType FLOAT = new XQueryType();
  public static final XQueryType HEXBINARY = new XQueryType();
  public static final XQueryType INT = new XQueryType();
  public static final XQueryType INTEGER = new XQueryType();
  public static final XQueryType INT_QUES = new XQueryType();
  public static final XQueryType ITEM = new XQueryType();
  public static final XQueryType ITEM_QUES = new XQueryType();
  public static final XQueryType ITEM_STAR = new XQueryType();
  public static final XQueryType LONG = new XQueryType();
  public static final XQueryType NODE = new XQueryType();
  public static final XQueryType QNAME = new XQueryType();
  public static final XQueryType STRING = new XQueryType();
  public static final XQueryType STRING_QUES = new XQueryType();
  public static final XQueryType STRING_STAR = new XQueryType();
  public static final XQueryType TEXT_QUES = new XQueryType();
  public static final XQueryType TEXT_STAR = new XQueryType();
  public static final XQueryType UNTYPED = new XQueryType();
  public static final XQueryType UNTYPEDATOMIC = new XQueryType();
  public static final XQueryType UNTYPEDDOCUMENT = new XQueryType();
  public static final XQueryType UNTYPEDDOCUMENT_QUES = new XQueryType();
  public static final XQueryType UNTYPEDELEMENT = new XQueryType();
  public static final XQueryType YEARMONTHDURATION = new XQueryType();

  public static XQueryType of(XQueryType t, int occurrence) {
    return null;
  }

  public static XQueryType of(XQueryTypeNode node, XQueryTypeManager manager) {
    return null;
  }

  public static XQueryType starOf(XQueryType t) {
    return null;
  }

  public static XQueryType alternateOf(XQueryType a, XQueryType b) {
    return null;
  }

  public XQueryTypeProfile profile() {
    return null;
  }

  public boolean isSubtypeOf(XQueryType t) {
    return false;
  }

  public XQueryType primeType() {
    return null;
  }

  public boolean isCastableTo(XQueryType t, boolean b) {
    return false;
  }
}
