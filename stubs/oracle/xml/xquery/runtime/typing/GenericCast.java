// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.typing;

import java.math.BigDecimal;
import java.math.RoundingMode;
import oracle.xml.xquery.exceptions.XQueryDynamicException;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.runtime.compare.TokenComparator;
import oracle.xml.xquery.runtime.strings.StringValue;
import oracle.xml.xquery.schema.SimpleXMLValidator;
import oracle.xml.xquery.schema.XMLSchemaType;
import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.BooleanToken;
import oracle.xml.xquery.tokens.DecimalToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.xdbc.Context;

/**
 * Casts between the built-in atomic types: strings and untyped values are validated against the
 * target type, numbers and booleans are converted by value, other values go through their
 * lexical form.
 */
public class GenericCast extends Cast {
  private static final XQueryType[] TYPES = { XQueryType.STRING, XQueryType.UNTYPEDATOMIC, XQueryType.BOOLEAN,
      XQueryType.DECIMAL, XQueryType.INTEGER, XQueryType.LONG, XQueryType.INT, XQueryType.DOUBLE, XQueryType.FLOAT,
      XQueryType.HEXBINARY, XQueryType.DATETIME, XQueryType.YEARMONTHDURATION, XQueryType.DAYTIMEDURATION };
  private static final XMLSchemaType[] SCHEMA_TYPES = { XMLSchemaType.STRING, XMLSchemaType.UNTYPEDATOMIC,
      XMLSchemaType.BOOLEAN, XMLSchemaType.DECIMAL, XMLSchemaType.INTEGER, XMLSchemaType.LONG, XMLSchemaType.INT,
      XMLSchemaType.DOUBLE, XMLSchemaType.FLOAT, XMLSchemaType.HEXBINARY, XMLSchemaType.DATETIME,
      XMLSchemaType.YEARMONTHDURATION, XMLSchemaType.DAYTIMEDURATION };

  private final SimpleXMLValidator validator;
  private final TokenFactory tf;
  private final XMLSchemaType type;

  private GenericCast(SimpleXMLValidator validator, TokenFactory tf, XMLSchemaType type) {
    this.validator = validator;
    this.tf = tf;
    this.type = type;
  }

  /** The cast to target, one of the built-in atomic types above. */
  public static Cast getCastFor(SimpleXMLValidator v, Context ctx, TokenFactory tf, XQueryType target) {
    // Only these thirteen targets exist in this stub, and any other, such as xs:date, throws
    // IllegalArgumentException, whereas XQuery allows every built-in atomic type as a cast target.
    for (int i = 0; i < TYPES.length; i++) {
      if (TYPES[i] == target || TYPES[i].equals(target)) {
        return new GenericCast(v, tf, SCHEMA_TYPES[i]);
      }
    }
    throw new IllegalArgumentException("no cast to " + target);
  }

  public Token cast(Token t) throws XQueryException {
    if (t == null) {
      return null;
    }
    if (t.getKind() == Token.Kind.TEXT) {
      t = tf.createUntypedAtomic(StringValue.of(t));
    }
    if (!Token.Kind.isSimple(t)) {
      throw XQueryDynamicException.TYPE_MISMATCH.create(Token.Kind.toString(t.getKind()));
    }
    short kind = t.getKind();
    String name = type.getName();
    if (Token.Kind.toString(kind).equals(type.toString())) {
      return t;
    }
    AtomicToken a = (AtomicToken) t;
    boolean numeric = kind == Token.Kind.INTEGER || kind == Token.Kind.DECIMAL || kind == Token.Kind.DOUBLE
        || kind == Token.Kind.FLOAT;
    if (name.equals("string")) {
      return tf.createString(a.serialize());
    }
    if (name.equals("untypedAtomic")) {
      return tf.createUntypedAtomic(a.serialize());
    }
    if (kind == Token.Kind.BOOLEAN && !name.equals("boolean")) {
      a = tf.createInteger(((BooleanToken) a).getBooleanValue() ? 1 : 0);
      numeric = true;
    }
    if (numeric) {
      double d = TokenComparator.doubleValue(a);
      boolean floating = kind == Token.Kind.DOUBLE || kind == Token.Kind.FLOAT;
      switch (name) {
        case "boolean":
          return tf.createBoolean(d != 0 && !Double.isNaN(d));
        case "double":
          return tf.createDouble(d);
        case "float":
          return tf.createFloat((float) d);
        case "decimal":
        case "integer":
        case "long":
        case "int":
          if (Double.isNaN(d) || Double.isInfinite(d)) {
            throw XQueryDynamicException.CAST_INVALID_VALUE.create(a.serialize(), type);
          }
          BigDecimal value = floating ? new BigDecimal(Double.toString(d)) : ((DecimalToken) a).getDecimalValue();
          if (name.equals("decimal")) {
            return tf.createDecimal(value);
          }
          return validator.validate(value.setScale(0, RoundingMode.DOWN).toPlainString(), type, tf);
        default:
      }
    }
    return validator.validate(a.serialize(), type, tf);
  }
}
