// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.adapter.beabinxml;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import oracle.xml.xquery.adapter.beabinxml.util.AbstractBinaryStore;
import oracle.xml.xquery.exceptions.XQueryDynamicException;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.runtime.strings.StringValue;
import oracle.xml.xquery.tokens.ArrayTupleToken;
import oracle.xml.xquery.tokens.BeginAttributeToken;
import oracle.xml.xquery.tokens.BeginDocumentToken;
import oracle.xml.xquery.tokens.BeginElementToken;
import oracle.xml.xquery.tokens.BooleanToken;
import oracle.xml.xquery.tokens.ContentToken;
import oracle.xml.xquery.tokens.DecimalToken;
import oracle.xml.xquery.tokens.DoubleToken;
import oracle.xml.xquery.tokens.FloatToken;
import oracle.xml.xquery.tokens.HexBinaryToken;
import oracle.xml.xquery.tokens.IntegerToken;
import oracle.xml.xquery.tokens.NamespaceBinding;
import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.tokens.URIToken;
import oracle.xml.xquery.types.XQueryTypeProfile;

/**
 * Writes tokens in the binary token form, each as soon as it is given. The form: per token its
 * kind (a short), then by kind: strings (xs:string, untypedAtomic, anyURI, decimal, dates and
 * durations in lexical form, text, comment) as a UTF-8 string; a QName as uri, local name,
 * prefix; a boolean as a byte; an integer as its type name and digits; double and float as
 * such; hexBinary as length and bytes; a PI as target and data; a begin-document as base and
 * document URI; a begin-element as name, type name, nilled (0 unknown, 1 false, 2 true) and its
 * namespace bindings (count, then prefix and URI each); a begin-attribute as name and type name;
 * an array tuple as its arity and items; other kinds (ends, tuple boundaries, separators) as the
 * kind alone. A string is its UTF-8 length as an int (-1 for null) and its bytes. The end of the
 * data ends the sequence.
 */
public class TokenByteWriter {
  private DataOutput out;

  public TokenByteWriter() {
  }

  public void reset(AbstractBinaryStore store) throws XQueryException {
    out = (DataOutput) store.getOutput();
  }

  public void writeToken(Token t) throws XQueryException {
    try {
      write(t);
    } catch (IOException e) {
      throw XQueryDynamicException.SER_NOT_SERIALIZABLE.create(e, e.toString());
    }
  }

  private void write(Token t) throws IOException, XQueryException {
    short kind = t.getKind();
    out.writeShort(kind);
    switch (kind) {
      case Token.Kind.QNAME:
        writeQName((QNameToken) t);
        break;
      case Token.Kind.BOOLEAN:
        out.writeBoolean(((BooleanToken) t).getBooleanValue());
        break;
      case Token.Kind.INTEGER:
        writeString(typeName(t.getTypeProfile()));
        writeString(((IntegerToken) t).getIntegerValue().toString());
        break;
      case Token.Kind.DECIMAL:
        writeString(((DecimalToken) t).getDecimalValue().toString());
        break;
      case Token.Kind.DOUBLE:
        out.writeDouble(((DoubleToken) t).getDoubleValue());
        break;
      case Token.Kind.FLOAT:
        out.writeFloat(((FloatToken) t).getFloatValue());
        break;
      case Token.Kind.HEX_BINARY:
        byte[] bytes = ((HexBinaryToken) t).getHexBinaryValue();
        out.writeInt(bytes.length);
        out.write(bytes);
        break;
      case Token.Kind.STRING:
      case Token.Kind.UNTYPED_ATOMIC:
      case Token.Kind.ANY_URI:
      case Token.Kind.DATE_TIME:
      case Token.Kind.DURATION:
      case Token.Kind.YEAR_MONTH_DURATION:
      case Token.Kind.DAY_TIME_DURATION:
      case Token.Kind.TEXT:
      case Token.Kind.COMMENT:
        writeString(StringValue.of(t));
        break;
      case Token.Kind.PI:
        writeString(((ContentToken) t).getTarget().getName());
        writeString(StringValue.of(t));
        break;
      case Token.Kind.BEGIN_DOCUMENT:
        writeString(uri(((BeginDocumentToken) t).getBaseURI()));
        writeString(uri(((BeginDocumentToken) t).getDocumentURI()));
        break;
      case Token.Kind.BEGIN_ELEMENT:
        BeginElementToken e = (BeginElementToken) t;
        writeQName(e.getQName());
        writeString(typeName(e.getTypeProfile()));
        out.writeByte(e.getNilled() == null ? 0 : e.getNilled().getBooleanValue() ? 2 : 1);
        java.util.List<NamespaceBinding> ns = e.getAuxNamespaces() == null ? java.util.Collections.<NamespaceBinding>emptyList()
            : e.getAuxNamespaces().getBindings();
        out.writeInt(ns.size());
        for (NamespaceBinding b : ns) {
          writeString(b.getPrefix() == null ? "" : b.getPrefix());
          writeString(b.getURI());
        }
        break;
      case Token.Kind.BEGIN_ATTRIBUTE:
        writeQName(((BeginAttributeToken) t).getQName());
        writeString(typeName(t.getTypeProfile()));
        break;
      case Token.Kind.ARRAY_TUPLE:
        ArrayTupleToken tuple = (ArrayTupleToken) t;
        out.writeInt(tuple.getArity());
        for (int i = 0; i < tuple.getArity(); i++) {
          write(tuple.getItem(i));
        }
        break;
      case Token.Kind.META:
      case Token.Kind.BEGIN_PUT:
        throw XQueryDynamicException.SER_NOT_SERIALIZABLE.create(Token.Kind.toString(kind));
      default:
        if (Token.Kind.isSimple(kind)) {
          throw XQueryDynamicException.SER_NOT_SERIALIZABLE.create(Token.Kind.toString(kind));
        }
        // the kind alone
    }
  }

  private void writeQName(QNameToken q) throws IOException {
    writeString(q.getURI());
    writeString(q.getName());
    writeString(q.getPrefix());
  }

  private static String uri(URIToken u) {
    return u == null ? null : u.serialize();
  }

  private static String typeName(XQueryTypeProfile p) {
    QNameToken q = p == null ? null : p.getTypeQName();
    return q == null ? null : q.canonicalString();
  }

  private void writeString(String s) throws IOException {
    if (s == null) {
      out.writeInt(-1);
      return;
    }
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    out.writeInt(b.length);
    out.write(b);
  }

  public static class DataOutputBinaryStore extends AbstractBinaryStore<java.io.DataInput,java.io.DataOutput> {
    public DataOutputBinaryStore() {
    }
  }
}
