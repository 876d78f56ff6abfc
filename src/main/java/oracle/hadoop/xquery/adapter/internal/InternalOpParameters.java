/*
 * Records which internal operation a function performs and carries that choice from the query
 * master to the workers. On the master, loadMaster takes the method name from the function's
 * annotation, and saveMaster stores it in Properties under a key in the internal namespace. On a
 * worker, loadWorker reads the name back from those properties. Both paths check the name against
 * the supported list and turn it into the numeric id that the serializer factory switches on.
 */
package oracle.hadoop.xquery.adapter.internal;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.operators.OXHOperatorKind;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.util.Namespace;
import oracle.xml.xquery.xqjimpl.OXQCAnnotations;

public final class InternalOpParameters extends OXHParameters
{
  /**
   * The first namespace of the internal data format qualifies the property key below.
   */
  public static final Namespace NS_INTERNAL =
    OXHDataFormat.INTERNAL.getNamespaces()[0];

  /* Method names in the order of their ids */
  private static List<String> createSupportedMethods()
  {
    // A name's position in this list is its id: increment-counter is 0, println is 1 and
    // println-xml is 2. Reordering the list without changing the *_ID constants would send each
    // method to the wrong behavior.
    return Arrays.asList(INCREMENT_COUNTER_NAME,
                         PRINTLN_NAME,
                         PRINTLN_XML_NAME);
  }

  public static final String INCREMENT_COUNTER_NAME = "increment-counter";
  static final int INCREMENT_COUNTER_ID = 0;

  public static final String PRINTLN_NAME = "println";
  static final int PRINTLN_ID = 1;

  public static final String PRINTLN_XML_NAME = "println-xml";
  static final int PRINTLN_XML_ID = 2;

  /**
   * This can safely follow the name constants and reference them, because those are compile-time
   * string constants and are inlined.
   */
  private static final List<String> SUPPORTED_METHODS =
    createSupportedMethods();

  // Property key for the method name
  private static final String KEY_METHOD =
    NS_INTERNAL.createJavaQName("method").toString();

  private String m_method;
  private int m_methodId;

  @Override
  protected boolean isRecognizedAnnotation(QName name)
  {
    return (false);
  }

  @Override
  public void loadMaster(QName name, OXQCAnnotations annots, Operator operator,
                         OXHOperatorKind opKind, OXHConfiguration conf)
    throws XQueryException
  {
    super.loadMaster(name, annots, operator, opKind, conf);

    String method = annots.getString(name, true);
    loadMethod(method);
  }

  @Override
  public void loadWorker(Properties props, OXHConfiguration conf)
    throws XQueryException
  {
    super.loadWorker(props, conf);
    String method = props.getProperty(KEY_METHOD);
    loadMethod(method);
  }

  private void loadMethod(String method)
  {
    // indexOf compares with equals, so an unknown or null name gives -1 and throws
    // IllegalArgumentException; for example, "println-xml" gives id 2.
    int methodId = SUPPORTED_METHODS.indexOf(method);
    if (methodId < 0)
      throw new IllegalArgumentException(method);
    m_method = method;
    m_methodId = methodId;
  }

  @Override
  public String getMethod()
  {
    return (m_method);
  }

  public int getMethodId()
  {
    return (m_methodId);
  }

  @Override
  public void saveMaster(Properties props)
  {
    super.saveMaster(props);
    // m_method must already be set by loadMaster, because Properties.setProperty throws
    // NullPointerException for a null value.
    props.setProperty(KEY_METHOD, m_method);
  }
}
