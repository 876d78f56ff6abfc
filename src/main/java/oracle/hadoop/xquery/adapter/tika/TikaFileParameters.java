/*
 * Parameters for the Tika file format. They define configuration property names under the format's
 * prefix. loadMaster accepts the format annotation only when it has no value or names this format.
 * getMethod reports the format name, and no extra annotations are recognised.
 */
package oracle.hadoop.xquery.adapter.tika;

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

/**
 * General files parameters.
 */
public final class TikaFileParameters extends OXHParameters {

    /*
     * Qualified property names.
     */
    public static final Namespace NS_TIKA = OXHDataFormat.TIKA.getNamespaces()[0];
    public static final String P_TIKA = OXHDataFormat.TIKA.getConfigPropertyPrefix();

    /**
     * Each key is the format's property prefix with a suffix appended, e.g. P_TIKA followed by
     * "locale".
     */
    public static final String P_TIKA_LOCALE = P_TIKA + "locale";
    public static final String P_TIKA_HTML_ASIS = P_TIKA + "html.asis";

    @Override
    public void loadMaster(
            QName annotation,
            OXQCAnnotations annotations,
            Operator operator,
            OXHOperatorKind kind,
            OXHConfiguration conf)
            throws XQueryException {
        super.loadMaster(annotation, annotations, operator, kind, conf);
        String encodingDecl = annotations.getString(annotation, false);
        // An absent annotation value or one equal to the Tika format name is accepted. Any other
        // string raises OXH0005 with that value, at the annotation's source location.
        if (encodingDecl == null || encodingDecl.equals(OXHDataFormat.TIKA.getName())) {
            /* OK */
        } else {
            throw OXHException.OXH0005.create(annotations.getSourceLoc(annotation), new Object[]{encodingDecl});
        }
    }

    @Override
    public String getMethod() {
        return OXHDataFormat.TIKA.getName();
    }

    @Override
    protected boolean isRecognizedAnnotation(QName annotation) {
        // Always false, so no annotation is treated as recognised by this class.
        return false;
    }
}
