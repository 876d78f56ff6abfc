/*
 * Holds the JSON adapter's namespace and configuration property prefixes, and validates the JSON
 * annotation after the base class has loaded the shared parameters. JSONTokenIterator joins
 * P_JSON_PARSER with Jackson feature names to look up parser settings in the Hadoop configuration.
 */
package oracle.hadoop.xquery.adapter.json;

import javax.xml.namespace.QName;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHParameters;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.operators.OXHOperatorKind;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.util.Namespace;
import oracle.xml.xquery.xqjimpl.OXQCAnnotations;

public class JSONFileParameters extends OXHParameters
{
  public static final Namespace NS_JSON = OXHDataFormat.JSON.getNamespaces()[0];

  public static final String P_JSON        = OXHDataFormat.JSON.getConfigPropertyPrefix();
  /**
   * A parser setting is this prefix followed by a feature name in upper or lower case, for example
   * P_JSON_PARSER + "ALLOW_COMMENTS".
   */
  public static final String P_JSON_PARSER = P_JSON + "parser.";
  public static final String METHOD_JSON_XML = "jsonxml";

  public void loadMaster(
    QName            annName,
    OXQCAnnotations       anns,
    Operator             oper,
    OXHOperatorKind      kind,
    OXHConfiguration      cfg)
  throws XQueryException {
    super.loadMaster(annName, anns, oper, kind, cfg);
    // The annotation value names the mapping method; only "jsonxml" is accepted, and any other
    // value, or none, fails with OXH0005 at the annotation's source location.
    String method = anns.getString(annName);
    if (!METHOD_JSON_XML.equals(method)) {
      throw OXHException.OXH0005.create(anns.getSourceLoc(annName), method);
    }
  }

  /**
   * Returns false for every name, so this parameter type reports no annotation as recognized.
   */
  protected boolean isRecognizedAnnotation(QName name) { return false; }
}
