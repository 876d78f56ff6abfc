// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.schema;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.regex.Pattern;
import oracle.xml.xquery.datetime.DateTimeValue;
import oracle.xml.xquery.datetime.DurationValue;
import oracle.xml.xquery.exceptions.XQueryDynamicException;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.schema.xmlbeans.XMLBeansUtil;
import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.types.XQueryType;

public class XMLValidatorFactory {
  private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
  private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");
  private static final Pattern DOUBLE = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?|-?INF|NaN");

  /** A validator of the lexical forms of the built-in simple types. */
  public static SimpleXMLValidator createSimpleValidator(SchemaManager sm) {
    return XMLValidatorFactory::validate;
  }

  private static AtomicToken validate(String lexical, XMLSchemaType type, TokenFactory tf) throws XQueryException {
    String s = type == XMLSchemaType.STRING || type == XMLSchemaType.UNTYPEDATOMIC ? lexical : lexical.trim();
    try {
      switch (type.getName()) {
        case "string":
          return tf.createString(s);
        case "untypedAtomic":
          return tf.createUntypedAtomic(s);
        case "anyURI":
          return tf.createURI(s);
        case "boolean":
          if (s.equals("true") || s.equals("1") || s.equals("false") || s.equals("0")) {
            return tf.createBoolean(s.equals("true") || s.equals("1"));
          }
          break;
        case "decimal":
          if (DECIMAL.matcher(s).matches()) {
            return tf.createDecimal(new BigDecimal(s.startsWith("+") ? s.substring(1) : s));
          }
          break;
        case "integer":
        case "long":
        case "int":
          if (INTEGER.matcher(s).matches()) {
            BigInteger i = new BigInteger(s.startsWith("+") ? s.substring(1) : s);
            if (type == XMLSchemaType.INTEGER) {
              return tf.createInteger(i);
            }
            int bits = type == XMLSchemaType.INT ? 32 : 64;
            if (i.bitLength() < bits) {
              return tf.createInteger(i.longValue(), (type == XMLSchemaType.INT ? XQueryType.INT : XQueryType.LONG).profile());
            }
          }
          break;
        case "double":
        case "float":
          if (DOUBLE.matcher(s).matches()) {
            double d = s.equals("INF") ? Double.POSITIVE_INFINITY : s.equals("-INF") ? Double.NEGATIVE_INFINITY
                : Double.parseDouble(s);
            return type == XMLSchemaType.DOUBLE ? tf.createDouble(d) : tf.createFloat((float) d);
          }
          break;
        case "hexBinary":
          return tf.createHexBinary(XMLBeansUtil.validateHexBinary(s));
        case "dateTime":
          return tf.createDateTime(DateTimeValue.parse(s));
        case "duration":
          return tf.createDuration(DurationValue.parse(s), Token.Kind.DURATION);
        case "yearMonthDuration":
          if (!s.contains("D") && !s.contains("T")) {
            return tf.createDuration(DurationValue.parse(s), Token.Kind.YEAR_MONTH_DURATION);
          }
          break;
        case "dayTimeDuration":
          if (!s.replaceFirst("T.*", "").matches(".*[YM].*")) {
            return tf.createDuration(DurationValue.parse(s), Token.Kind.DAY_TIME_DURATION);
          }
          break;
        // In this stub, any other type name, such as date, time or QName, reaches this default and
        // is rejected as an invalid value, whereas a full XML Schema validator accepts the valid
        // lexical forms of all the built-in simple types.
        default:
      }
    } catch (IllegalArgumentException e) {
      throw XQueryDynamicException.CAST_INVALID_VALUE.create(e, lexical, type);
    }
    throw XQueryDynamicException.CAST_INVALID_VALUE.create(lexical, type);
  }
}
