// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.tokens;

import oracle.xml.xquery.context.NamespaceContext;
import oracle.xml.xquery.types.XQueryTypeProfile;

public interface TokenFactory {
  StringToken createString(CharSequence value);

  StringToken createString(String value);

  UntypedAtomicToken createUntypedAtomic(CharSequence value);

  UntypedAtomicToken createUntypedAtomic(String value);

  BooleanToken createBoolean(boolean value);

  IntegerToken createInteger(long value, XQueryTypeProfile type);

  IntegerToken createInteger(java.math.BigInteger value);

  DecimalToken createDecimal(java.math.BigDecimal value);

  DoubleToken createDouble(double value);

  FloatToken createFloat(float value);

  HexBinaryToken createHexBinary(byte[] value);

  URIToken createURI(String value);

  QNameToken createQName(String localName);

  NamespaceBinding createNamespace(String prefix, String uri);

  BeginDocumentToken createBeginDocument(URIToken documentURI);

  BeginDocumentToken createBeginDocument(URIToken baseURI, URIToken documentURI);

  Token createEndDocument();

  BeginElementToken createBeginElement(QNameToken name, XQueryTypeProfile type, NamespaceContext ns, BooleanToken nilled);

  BeginElementToken createBeginElement(QNameToken name, XQueryTypeProfile type, NamespaceBindings ns, BooleanToken nilled, Identifier id);

  Token createEndElement();

  BeginAttributeToken createBeginAttribute(QNameToken name, XQueryTypeProfile type);

  BeginAttributeToken createBeginAttribute(QNameToken name, XQueryTypeProfile type, Object x, StringToken namespaceURI);

  Token createEndAttribute();

  TextToken createText(String value);

  TextToken createText(UntypedAtomicToken value);

  Token createPI(QNameToken target, StringToken data);

  Token createComment(StringToken data);

  IntegerToken createInteger(long value);

  QNameToken createQName(String localName, String uri, String prefix);

  DateTimeToken createDateTime(oracle.xml.xquery.datetime.DateTimeValue value);

  DurationToken createDuration(oracle.xml.xquery.datetime.DurationValue value, short kind);
}
