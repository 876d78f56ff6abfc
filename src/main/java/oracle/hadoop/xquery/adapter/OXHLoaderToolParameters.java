/*
 * Parameters for loader-tool operators build on OXHParameters. loadMaster first reads the
 * allow-all-properties switch, then runs the inherited annotation pass, then rejects unrecognized
 * loader properties in the Hadoop configuration, and last fixes the output name from an annotation
 * or from the operator name. Subclasses supply the annotation names, property names and property
 * tests. The static helpers turn arrays of OXHLoaderToolProperty into lookup maps and render an
 * annotation's value as a string according to its kind.
 */
package oracle.hadoop.xquery.adapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.operators.OXHOperatorKind;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.util.Namespace;
import oracle.xml.xquery.util.StringTools;
import oracle.xml.xquery.xqjimpl.OXQCAnnotations;

import org.apache.hadoop.conf.Configuration;

public abstract class OXHLoaderToolParameters extends OXHParameters {
  protected static final String COMMA = ",";
  protected static final char COMMA_CHAR = COMMA.charAt(0);
  
  private String m_outputName;
  private boolean m_allowAllLoaderProperties;
  
  public void loadMaster(QName operator_name, OXQCAnnotations annotations, 
                         Operator operator, OXHOperatorKind operator_kind, 
                         OXHConfiguration config) 
  throws XQueryException {
    // Must be set before calls to loadMaster and getBoolean(annotations...)
    m_allowAllLoaderProperties = 
      getBoolean(annotations, getAllowAllLoaderPropertiesAnnotation(), config, 
          getAllowAllLoaderPropertiesProperty(), false);
    
    super.loadMaster(operator_name, annotations, operator, operator_kind, 
        config);
    
    // Must run after the flag is read, because checkConfiguration returns at once when all loader
    // properties are allowed.
    checkConfiguration(config.getHadoopConfiguration());
    
    m_outputName = loadOrInferOutputName(annotations, getFileAnnotation(), 
        operator);
  }
  
  public String getOutputName() {
    return m_outputName;
  }
  
  public boolean allowAllLoaderProperties() {
    return m_allowAllLoaderProperties;
  }
  
  protected abstract String getAllowAllLoaderPropertiesProperty();
  
  /**
   * Determines whether validation of loader configuration properties is
   * disabled.
   */
  protected abstract QName getAllowAllLoaderPropertiesAnnotation();
  
  protected abstract QName getFileAnnotation();
  
  protected abstract OXHDataFormat getDataFormat();
  
  protected abstract boolean isLoaderAnnotation(QName qname);  
  protected abstract boolean isLoaderConfigProperty(String name);
  protected abstract boolean isRecognizedConfigProperty(String name);
  
  /**
   * Describes one loader setting: its Kind decides how getAnnotationValueAsString reads it, and it
   * names both an annotation, used only if allowed, and a configuration property.
   */
  public interface OXHLoaderToolProperty {
    public enum Kind {ANY_SINGLE, BOOLEAN, STRINGS};
    Kind getKind();
    boolean isAllowedInAnnotation();
    QName getAnnotationName();
    String getConfigPropertyName();
  } 
  
  /**
   * Keys annotation names to properties and skips those not allowed in annotations; if two
   * properties share a name, HashMap.put keeps the later one in the array.
   */
  public static <T extends OXHLoaderToolProperty> 
    Map<QName, T> recognizedAnnotations(T[] oxhLoaderToolProperties) {
    Map<QName, T> annotations = new HashMap<QName, T>();
    for (T property: oxhLoaderToolProperties) {
      if (!property.isAllowedInAnnotation()) {
        continue;
      }
      QName qname = property.getAnnotationName();
      annotations.put(qname, property);
    }
    
    return annotations;
  }
  
  /**
   * Uses the file annotation's string if present. Otherwise it takes the operator's local name and
   * adds the prefix of the first data-format namespace whose URI equals the operator's namespace:
   * operator put with a matching namespace of prefix xy gives xy-put, and with no match it stays
   * put.
   */
  private String loadOrInferOutputName(OXQCAnnotations annotations, 
                                       QName output_name_annotation, 
                                       Operator operator) 
  throws XQueryException {
    String output_name = annotations.getString(output_name_annotation);
    
    // Infers output name from operator name
    if (output_name == null) {
      QNameToken operator_name = operator.getName();
      output_name = operator_name.getName();
      String operator_namespace = operator_name.getURI();
      
      for (Namespace output_namespace: getDataFormat().getNamespaces()) {
        if (output_namespace.getURI().equals(operator_namespace)) {
          output_name = output_namespace.getPrefix() + "-" + output_name;
          break;
        }
      }
    }
      
    return output_name;
  }
  
  /**
   * Unlike recognizedAnnotations, every property is included whatever isAllowedInAnnotation says;
   * a repeated config name keeps the last property.
   */
  public static <T extends OXHLoaderToolProperty> 
    Map<String, T> recognizedConfigProperties(T[] oxhLoaderToolProperties) {
    Map<String, T> properties = new HashMap<String, T>();
    for (T property: oxhLoaderToolProperties) {
      String name = property.getConfigPropertyName();
      properties.put(name, property);
    }
    
    return properties;
  }
  
  /**
   * Throws OXH0029 for the first configuration entry that the subclass counts as a loader property
   * but does not recognize; the configuration's iteration order decides which bad entry is
   * reported.
   */
  protected void checkConfiguration(Configuration hadoop_config) 
  throws XQueryException {
    if (allowAllLoaderProperties()) {
      return;
    }
    
    for (Iterator<Map.Entry<String, String>> iter = hadoop_config.iterator(); 
      iter.hasNext(); ) {
      Map.Entry<String, String> entry = iter.next();
      String loader_property = entry.getKey();
      if (isLoaderConfigProperty(loader_property) 
          && !isRecognizedConfigProperty(loader_property)) {
        throw OXHException.OXH0029.create(loader_property);
      }
    }
  }
  
  /**
   * Renders the annotation by property kind. An absent BOOLEAN or STRINGS annotation yields def,
   * which is null.
   */
  public static String getAnnotationValueAsString(OXQCAnnotations annotations, 
                           OXHLoaderToolProperty property) 
  throws XQueryException {
    String def = null;
    QName annotation_name = property.getAnnotationName();
    
    String value;
    switch (property.getKind()) {
      case ANY_SINGLE:
        value = annotations.getAsString(annotation_name);
        break;
      case BOOLEAN:
        if (annotations.hasAnnotation(annotation_name)) {
          String string = annotations.getAsString(annotation_name, false);
          // A present annotation with no value counts as true, as in OXHParameters.getBoolean; any
          // text other than true, ignoring case, gives false, so yes becomes false.
          boolean status =  (string == null) || Boolean.parseBoolean(string);
          value = Boolean.toString(status);
        }
        else {
          value = def;
        }
        break;
      case STRINGS:
        List<String> strings = getStrings(annotations, annotation_name);
        // Multiple values are joined with COMMA as the separator.
        value = (strings != null) ? StringTools.toString(strings, COMMA) : def;
        break;
      default:
        throw new IllegalStateException();
    }
    
    return value;
  }
  
  /**
   * Returns null when the annotation is absent, but throws OXH0030 at its source location when it
   * is present with no strings, so callers can take any non-null result as non-empty.
   */
  protected static List<String> getStrings(OXQCAnnotations annotations, 
                                           QName annotation_name) 
  throws XQueryException {
    OXQCAnnotations.Annotation annotation = annotations.getOne(annotation_name);
    if (annotation == null) {
      return null;
    }
    
    List<String> strings = annotation.getStrings();
    
    if (strings.isEmpty()) {
      throw OXHException.OXH0030.create(
          annotations.getSourceLoc(annotation_name), annotation_name);
    }
    
    return strings;
  }
  
  
}
