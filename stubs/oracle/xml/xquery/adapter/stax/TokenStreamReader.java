// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.adapter.stax;

import oracle.xml.xquery.xdbc.iterators.TokenIterator;

public class TokenStreamReader implements javax.xml.stream.XMLStreamReader {
  public TokenStreamReader(boolean b) {
  }

  public void init(TokenIterator source) throws javax.xml.stream.XMLStreamException {
  }

  public int next() throws javax.xml.stream.XMLStreamException {
    return 0;
  }

  public Object getProperty(String a0) throws IllegalArgumentException {
    return null;
  }

  public void require(int a0, String a1, String a2) throws javax.xml.stream.XMLStreamException {
  }

  public String getElementText() throws javax.xml.stream.XMLStreamException {
    return null;
  }

  public int nextTag() throws javax.xml.stream.XMLStreamException {
    return 0;
  }

  public boolean hasNext() throws javax.xml.stream.XMLStreamException {
    return false;
  }

  public void close() throws javax.xml.stream.XMLStreamException {
  }

  public String getNamespaceURI(String a0) {
    return null;
  }

  public boolean isStartElement() {
    return false;
  }

  public boolean isEndElement() {
    return false;
  }

  public boolean isCharacters() {
    return false;
  }

  public boolean isWhiteSpace() {
    return false;
  }

  public String getAttributeValue(String a0, String a1) {
    return null;
  }

  public int getAttributeCount() {
    return 0;
  }

  public javax.xml.namespace.QName getAttributeName(int a0) {
    return null;
  }

  public String getAttributeNamespace(int a0) {
    return null;
  }

  public String getAttributeLocalName(int a0) {
    return null;
  }

  public String getAttributePrefix(int a0) {
    return null;
  }

  public String getAttributeType(int a0) {
    return null;
  }

  public String getAttributeValue(int a0) {
    return null;
  }

  public boolean isAttributeSpecified(int a0) {
    return false;
  }

  public int getNamespaceCount() {
    return 0;
  }

  public String getNamespacePrefix(int a0) {
    return null;
  }

  public String getNamespaceURI(int a0) {
    return null;
  }

  public javax.xml.namespace.NamespaceContext getNamespaceContext() {
    return null;
  }

  public int getEventType() {
    return 0;
  }

  public String getText() {
    return null;
  }

  public char[] getTextCharacters() {
    return null;
  }

  public int getTextCharacters(int a0, char[] a1, int a2, int a3) throws javax.xml.stream.XMLStreamException {
    return 0;
  }

  public int getTextStart() {
    return 0;
  }

  public int getTextLength() {
    return 0;
  }

  public String getEncoding() {
    return null;
  }

  public boolean hasText() {
    return false;
  }

  public javax.xml.stream.Location getLocation() {
    return null;
  }

  public javax.xml.namespace.QName getName() {
    return null;
  }

  public String getLocalName() {
    return null;
  }

  public boolean hasName() {
    return false;
  }

  public String getNamespaceURI() {
    return null;
  }

  public String getPrefix() {
    return null;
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
    return null;
  }

  public String getPIData() {
    return null;
  }
}
