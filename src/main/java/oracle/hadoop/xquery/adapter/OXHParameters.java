package oracle.hadoop.xquery.adapter;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.xml.namespace.QName;

import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.operators.OXHOperatorKind;
import oracle.xml.xquery.OXQAnnotation;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.util.Namespace;
import oracle.xml.xquery.xqjimpl.OXQCAnnotations;
import oracle.xml.xquery.xqjimpl.OXQCSerializationParameters;
import oracle.xml.xquery.xqjimpl.OXQCSerializationParameters.SerializationMethod;

/**
 * Serialization parameters and some related utilities for XQuery operators.
 *
 */
public abstract class OXHParameters {
  
  // Public names of Oracle serialization methods.
  private static final Map<String, SerializationMethod> PUBLIC_METHOD_MAP = 
    Collections.singletonMap("binxml", SerializationMethod.ORACLE_CSX);
  
  public static final String KEY = "key";

  /** Property name of the operator arity. */
  private static final String KEY_OP_ARITY = 
    OXHContext.OXH_NAMESPACE.createJavaQName("op-arity").toString();
  
  public static final String KEY_METHOD_EXT = 
    OXHContext.OXH_NAMESPACE.createJavaQName("method-ext").toString();
  
  /**
   * Filled either by loadMaster or by loadWorker, and shared through getSerializationParameters.
   */
  protected final OXQCSerializationParameters m_serParams = 
    new OXQCSerializationParameters();
  
  protected int m_opArity;
  
  /**
   * Determines if an annotation is recognized by its child class.
   */
  protected abstract boolean isRecognizedAnnotation(QName annotation_name);
  
  /**
   * Master: reads all XQuery annotations that can be used to specify parameters
   * values. 
   * Child class may call it inside its own implementation.
   */
  public void loadMaster(QName operator_name, OXQCAnnotations annotations, 
                         Operator operator,  
                         OXHOperatorKind operator_kind, OXHConfiguration config) 
  throws XQueryException {
    m_opArity = operator.getArity();
    // Serialization-spec annotations are set by their local name, and Oracle ones by their full
    // name. The operator's own annotation and those the subclass recognizes are skipped. Any other
    // XDK or OXH annotation is an error, and annotations in other namespaces are ignored.
    for (Iterator i = annotations.iterator(); i.hasNext(); ) {
      OXQAnnotation annotation = (OXQAnnotation) i.next();
      QName qname = annotation.getName();
      String namespace = qname.getNamespaceURI();
      
      if (Namespace.SER.getURI().equals(namespace)) {
        // Serialization parameters named by the XQuery serialization spec.
        String property_name = qname.getLocalPart();

        // The method cannot be set through an annotation here.
        if ("method".equals(property_name)) {
          throw OXHException.OXH0006.create(annotations.getSourceLoc(qname), 
              qname.toString());
        }

        m_serParams.setSchemaProperty(
            property_name,
            annotations.getString(qname), 
            operator.getContext());
      }
      else if (Namespace.ORA_SER.getURI().equals(namespace)) {
        // Oracle serialization parameters, set by their full name.
        String property_name = qname.toString();

        m_serParams.setSchemaProperty(
            property_name,
            annotations.getString(qname), 
            operator.getContext());           
      }
      else if (operator_name.equals(qname) || isRecognizedAnnotation(qname)) {
        continue;
      }
      else if (isXDKOrOXH(namespace)) {
        throw OXHException.OXH0006.create(annotations.getSourceLoc(qname), 
            qname);
      }
    }    
  }
  
  /**
   * Determines whether the annotation's namespace belongs to the XDK XQuery
   * namespaces or to OXH.
   */
  protected boolean isXDKOrOXH(String namespace) {
    // Prefix matching, so any URI starting with the XDK XQuery or OXH namespace URI counts.
    return (namespace.startsWith(Namespace.XDK_XQUERY.getURI())
        || OXHContext.getOXHURI(namespace) != null
        || namespace.startsWith(OXHContext.OXH_NAMESPACE.getURI()));
  }
  
  /**
   * Saves the parameters, so that they can be read by {@link 
   * #loadWorker(Properties, OXHConfiguration)}.
   */
  public void saveMaster(Properties properties) {
    m_serParams.saveTo(properties);
    // loadWorker reads this same key back; both sides must agree on it.
    properties.setProperty(KEY_OP_ARITY, String.valueOf(m_opArity));
  }
  
  /**
   * Slave: reads the attributes from the property list written by 
   * {@link #saveMaster(Properties)}.
   * Child class may override to add parameters, and should call super.
   */
  public void loadWorker(Properties properties, OXHConfiguration config) 
  throws XQueryException {
    m_serParams.initProperties(properties);
    // The arity must be present. If the property list was not written by saveMaster, parseInt gets
    // null and throws NumberFormatException.
    m_opArity = Integer.parseInt(properties.getProperty(KEY_OP_ARITY));
  }
  
  public int getOperatorArity() {
    return m_opArity;
  }
  
  /**
   * Serialization parameters.
   */
  public final OXQCSerializationParameters getSerializationParameters() {
    return m_serParams;
  }
  
  /**
   * Sets the serialization method by its public or schema name.
   */
  protected void setMethod(String method, Operator operator)
  throws XQueryException {
    // The public name "binxml" maps straight to ORACLE_CSX. Any other name is parsed as a schema
    // method, and a parse failure is reported as OXH0005.
    SerializationMethod method_ser_val = PUBLIC_METHOD_MAP.get(method);
    
    if (method_ser_val != null) {
      m_serParams.setMethod(method_ser_val);
    }
    else {
      try {
        m_serParams.setSchemaProperty("method", method, operator.getContext());
      }
      catch (XQueryException e) {
        throw OXHException.OXH0005.create(operator.getSourceLocation(), method);
      }
      
      // Only methods with no namespace URI are accepted.
      if (!"".equals(m_serParams.getMethod().getNamespaceURI())) {
        throw OXHException.OXH0005.create(operator.getSourceLocation(), 
            method);
      }
    }
  }
  
  /**
   * Inverse of setMethod: a method with a public name returns that name, otherwise its unprefixed
   * name. A namespaced method throws IllegalStateException.
   */
  public String getMethod() {
    SerializationMethod serialization_method = 
      m_serParams.getMethodEnum();
    if (serialization_method != null) {
      for (Map.Entry<String, SerializationMethod> entry: 
        PUBLIC_METHOD_MAP.entrySet()) {
        if (serialization_method.equals(entry.getValue())) {
          return entry.getKey();
        }
      }
    }
    
    QName method = m_serParams.getMethod();
    if (!"".equals(m_serParams.getMethod().getNamespaceURI())) {
      throw new IllegalStateException(method.toString());
    }
    
    return method.toString();
  }

  /**
   * Reads an XQuery annotation as a boolean.
   * @param annotations 
   * @param name of the annotation.
   * @param def is returned if the annotation is not present.
   */
  protected final boolean getBoolean(OXQCAnnotations annotations, QName name, 
                                     boolean def)
  throws XQueryException {
    return getBoolean(annotations, name, null, null, def);
  }
  
  /**
   * Reads either of two sources, as specified, as a boolean.
   * 
   * @param annotations loaded earlier.
   * @param name of the annotation.
   * @param config 
   * @param property_name to look for the config.
   * @param def is returned if neither source has a value.
   */
  protected final boolean getBoolean(OXQCAnnotations annotations, 
                                     QName name, 
                                     OXHConfiguration config, 
                                     String property_name, 
                                     boolean def)
  throws XQueryException {
    // Precedence: annotation, then Hadoop configuration, then def. The configuration lookup itself
    // falls back to def when the property is unset.
    boolean def_val;
    if (annotations.hasAnnotation(name)) {
      String property = annotations.getString(name, false);
      // An annotation with no value still has the effect "true"
      def_val = (property == null) ? true : Boolean.valueOf(property);
    }
    else if (config != null) { 
      def_val = config.getHadoopConfiguration().getBoolean(property_name, def);
    }
    else {
      def_val = def;
    }
    
    return def_val;
  }
  
  /**
   * Writes "k1,v1,k2,v2". For example, {a=1, b=2} gives "a,1,b,2" in the map's iteration order,
   * and an empty map gives "". Commas in keys or values are rejected because they would break the
   * pairing in deserializeMap.
   */
  protected final String serializeMap(Map<String, String> map) {
    StringBuilder buffer = new StringBuilder(64);
    
    String separator = "";
    for (Map.Entry<String, String> entry: map.entrySet()) {
      String key = entry.getKey();
      
      if (key.indexOf(',') >= 0) {
        throw new IllegalArgumentException(key);
      }
      
      String value = entry.getValue();
      
      if (value.indexOf(',') >= 0) {
        throw new IllegalArgumentException(value);
      }
      
      buffer.append(separator).append(key).append(",").append(value);
      separator = ",";
    }
    
    return buffer.toString();
  }
  
  /**
   * Puts the pairs into the given map and returns it. Tokens are read two at a time, so an odd
   * count ends with NoSuchElementException.
   */
  protected final Map<String, String> deserializeMap(String string, 
                                                     Map<String, String> map) {
    StringTokenizer tokens = new StringTokenizer(string, ",");
    
    while (tokens.hasMoreTokens()) {
      map.put(tokens.nextToken(), tokens.nextToken());
    }
    
    return map;
  }
  
  /**
   * Returns null when no media type is set. A charset parameter is added only when an encoding was
   * explicitly set.
   */
  public final MimeType getMediaTypeWithCharset() 
  throws XQueryException {
    OXQCSerializationParameters serialization_parameters = 
      getSerializationParameters();
    
    MimeType media_type = serialization_parameters.getMediaType();
    if (media_type == null) {
      return null;
    }
    
    Charset charset = serialization_parameters.getEncodingIfSet();
    if (charset != null) {
      setMediaTypeCharset(media_type, charset);
    }
    
    return media_type;
  }
  
  /**
   * A string that cannot be parsed as a MIME type is reported as OXH0033 at the given location.
   */
  public static MimeType setMediaTypeCharset(String media_type_string, 
                                             Charset charset,
                                             XQuerySourceLocation location) 
  throws XQueryException {
    MimeType media_type;
    
    try {
      media_type = new MimeType(media_type_string);
      setMediaTypeCharset(media_type, charset);
    }
    // thrown by MimeType
    catch (MimeTypeParseException e) {
      throw OXHException.OXH0033.create(location, e);
    }
    
    return media_type;
  }
  
  public static void setMediaTypeCharset(MimeType media_type, Charset charset) {
    // Overwrites any charset parameter already present.
    media_type.setParameter("charset", charset.name());
  }
}
