/*
 * Converts the first tuple from an XQuery token iterator into an Avro GenericRecord. Item i of the
 * tuple goes into schema field i. Its column type comes from the map entry under the string form
 * of i. That column type picks an XQuery atomic cast, and the cast result is unwrapped into a Java
 * value for Avro. Each cast is built on first use and cached in a field, so an instance keeps
 * mutable state between calls.
 */
package oracle.hadoop.xquery.adapter.olh;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import oracle.hadoop.loader.metadata.Enums;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.runtime.node.Data;
import oracle.xml.xquery.runtime.typing.Cast;
import oracle.xml.xquery.runtime.typing.GenericCast;
import oracle.xml.xquery.schema.SimpleXMLValidator;
import oracle.xml.xquery.schema.XMLValidatorFactory;
import oracle.xml.xquery.tokens.ArrayTupleToken;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.DateTimeToken;
import oracle.xml.xquery.tokens.DecimalToken;
import oracle.xml.xquery.tokens.DoubleToken;
import oracle.xml.xquery.tokens.DurationToken;
import oracle.xml.xquery.tokens.FloatToken;
import oracle.xml.xquery.tokens.HexBinaryToken;
import oracle.xml.xquery.tokens.StringToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;

/**
 * Repackages Tuple into Avro record
 */
public final class TokensToAvro {
  /**
   * Static context, used together with the validator whenever getCast builds a cast.
   */
  private final Context m_staticContext;
  private final Schema m_schema;
  /**
   * Each cast field starts as null and is filled by getCast the first time its column type
   * appears, then reused.
   */
  private Cast m_floatCast; 
  private Cast m_doubleCast; 
  private Cast m_stringCast; 
  private Cast m_hexBinaryCast; 
  private Cast m_decimalCast; 
  private Cast m_dateTimeCast; 
  private Cast m_yearMonthCast; 
  private Cast m_dayTimeCast; 

  private final SimpleXMLValidator m_validator;
  private Data m_atomizer; 
  /**
   * Keys are tuple positions written as decimal strings ("0", "1", ...). Values are names of
   * Enums.COL_TYPE constants, because convert resolves them with valueOf.
   */
  private Map<String,String> m_columnIdsToTypes; 

  public TokensToAvro(Context staticContext, Schema schema, Map<String,String> columnIdsToTypes) {
    m_staticContext = staticContext;
    m_schema        = schema;
    // The simple validator is built from the static context's schema manager and is passed to
    // every cast that getCast creates.
    m_validator = XMLValidatorFactory.createSimpleValidator(staticContext.getSchemaManager());
    m_columnIdsToTypes = columnIdsToTypes; 
  }

  GenericRecord convert(TokenIterator it ) throws XQueryException {
   return createRecord(it);
  }

  private Object convert(String colType, Token t) throws XQueryException {
    // valueOf throws IllegalArgumentException for a name that is not a COL_TYPE constant. NUMBER,
    // date/time and interval columns all come back as strings, RAW as a ByteBuffer, and the binary
    // float types as boxed numbers.
    switch(Enums.COL_TYPE.valueOf(colType)) { 
    case BINARY_FLOAT: return createFloat(t);

    case BINARY_DOUBLE: return createDouble(t);

    case NUMBER: return createDecimal(t);

    case VARCHAR2: 
    case CHAR: return createString(t);

    case DATE:
    case TIMESTAMP:
    case TIMESTAMPTZ:
    case TIMESTAMPLTZ: return  createDateTime(t);

    case INTERVALYM: return createYearMonth(t);

    case INTERVALDS: return createDayTime(t);

    case RAW: return createBytes(t);

    // Any other COL_TYPE constant has no Avro mapping here.
    default: 
    throw new IllegalStateException();
    }
  }

  /**
   * Consumes only the first tuple from the iterator and fails with IllegalStateException if there
   * is none. The iterator is closed whether or not a record is built.
   */
  private GenericRecord createRecord(TokenIterator it ) throws XQueryException {
    GenericData.Record record = new GenericData.Record(m_schema);
    Object o = null; 
    // The iterator must be opened before hasNext. The finally block below closes it even when a
    // cast fails.
    it.open();
    
    try {
     if (it.hasNext()) {
      ArrayTupleToken tuple = (ArrayTupleToken) it.next();
      List<Schema.Field> fields = m_schema.getFields();
      // The loop is bounded by the tuple's arity, and field i of the schema receives item i.
      // Example: item 2 uses the type under key "2" and is stored under the name of fields.get(2).
      for (int i = 0 ; i < tuple.getArity(); i++) {
       Schema.Field f = fields.get(i);
       o = null; 
       // A null item is skipped, so its field is never put and keeps whatever the new record holds
       // for it.
       if(tuple.getItem(i) != null) {
        //what we are looking for is the column type of the item i  
        o = convert(m_columnIdsToTypes.get(String.valueOf(i)),tuple.getItem(i));
        record.put(f.name(), o);
       }
      }
      // Only the first tuple is read; any further tuples stay unconsumed.
      return record;
     } else throw new IllegalStateException();
    } finally {
     it.close();
    }
  }

  private String createString(Token input) throws XQueryException {
    m_stringCast = getCast(XQueryType.STRING, m_stringCast);
    StringToken cast = (StringToken)m_stringCast.cast(input);
    return cast.getStringValue();
  }

  private ByteBuffer createBytes(Token input) throws XQueryException {
      m_hexBinaryCast = getCast(XQueryType.HEXBINARY,m_hexBinaryCast);
      HexBinaryToken  cast = (HexBinaryToken )m_hexBinaryCast.cast(input);
      // Wraps the byte array returned by the hex-binary token as is; Avro's bytes type is carried
      // as a ByteBuffer.
      return ByteBuffer.wrap(cast.getHexBinaryValue());
  }

  private String createDateTime(Token input) throws XQueryException {
    m_dateTimeCast = getCast(XQueryType.DATETIME,m_dateTimeCast);
    DateTimeToken  cast = (DateTimeToken )m_dateTimeCast.cast(input);
    // DATE and all TIMESTAMP variants go through xs:dateTime, and the value's toString becomes the
    // Avro string.
    return cast.getDateTimeValue().toString();
  }

  private String createYearMonth(Token input) throws XQueryException {
   m_yearMonthCast= getCast(XQueryType.YEARMONTHDURATION, m_yearMonthCast);
   DurationToken cast = (DurationToken) m_yearMonthCast.cast(input);
   // Only the year-month part of the duration is rendered.
   return cast.getDurationValue().getYearMonth().toString();
  }

  private String createDayTime(Token input) throws XQueryException {
   m_dayTimeCast = getCast(XQueryType.DAYTIMEDURATION, m_dayTimeCast); 
   DurationToken cast = (DurationToken)m_dayTimeCast.cast(input);
   return cast.getDurationValue().getDayTime().toString();
  }

  private Float createFloat(Token input) throws XQueryException {
    m_floatCast = getCast(XQueryType.FLOAT, m_floatCast); 
    FloatToken cast = (FloatToken)m_floatCast.cast(input);
    return cast.getFloatValue();
  }
	
  private String createDecimal(Token input) throws XQueryException {
    m_decimalCast = getCast(XQueryType.DECIMAL, m_decimalCast);
    DecimalToken cast = (DecimalToken)m_decimalCast.cast(input);
    // NUMBER is passed as the decimal's string form, so no precision is lost to binary floating
    // point.
    return cast.getDecimalValue().toString();
  }

  private Double createDouble(Token input) throws XQueryException {
    m_doubleCast = getCast(XQueryType.DOUBLE, m_doubleCast);
    DoubleToken cast = (DoubleToken)m_doubleCast.cast(input);
    return cast.getDoubleValue();
  }
  
  /**
   * Returns the cached cast when one exists. Otherwise it builds a new one, which the caller
   * stores back into its field, so each target type is built at most once per instance.
   */
  private Cast getCast(XQueryType target, Cast cast) {
   if(cast != null) return cast;
   return GenericCast.getCastFor(m_validator, m_staticContext, BasicTokenFactory.INSTANCE, target);
  }
}
