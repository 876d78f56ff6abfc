/*
 * Defines the error codes raised by the XQuery for Hadoop code as shared prototype exceptions,
 * grouped by the format or component that reports them. Each constant is built once during class
 * initialization by ex, which qualifies the code string in the Namespace.ORA_ERR namespace and
 * wraps it with no description. Code that reports an error calls create on a constant, as HDFSFind
 * does with OXH0009 and OXH0016, passing a source location, a cause and message arguments. The two
 * protected overrides make create produce OXHException instances and name the ExceptionMessages
 * bundle for this class.
 */
package oracle.hadoop.xquery.exceptions;

import java.util.ResourceBundle;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.util.Namespace;

/**
 * Oracle XQuery for Hadoop exception.
 */
public final class OXHException extends XQueryException {
    // XQuery for Hadoop Errors
    public static final OXHException OXH0003 = ex("OXH0003");
    public static final OXHException OXH0004 = ex("OXH0004");
    public static final OXHException OXH0005 = ex("OXH0005");
    public static final OXHException OXH0006 = ex("OXH0006");
    public static final OXHException OXH0007 = ex("OXH0007");
    public static final OXHException OXH0009 = ex("OXH0009");
    public static final OXHException OXH0010 = ex("OXH0010");
    public static final OXHException OXH0011 = ex("OXH0011");
    public static final OXHException OXH0012 = ex("OXH0012");
    public static final OXHException OXH0013 = ex("OXH0013");
    public static final OXHException OXH0014 = ex("OXH0014");
    public static final OXHException OXH0015 = ex("OXH0015");
    public static final OXHException OXH0016 = ex("OXH0016");
    public static final OXHException OXH0019 = ex("OXH0019");
    public static final OXHException OXH0020 = ex("OXH0020");
    public static final OXHException OXH0021 = ex("OXH0021");
    public static final OXHException OXH0022 = ex("OXH0022");
    public static final OXHException OXH0023 = ex("OXH0023");
    public static final OXHException OXH0024 = ex("OXH0024");
    public static final OXHException OXH0025 = ex("OXH0025");
    public static final OXHException OXH0026 = ex("OXH0026");
    public static final OXHException OXH0027 = ex("OXH0027");
    public static final OXHException OXH0028 = ex("OXH0028");
    public static final OXHException OXH0029 = ex("OXH0029");
    public static final OXHException OXH0030 = ex("OXH0030");
    public static final OXHException OXH0031 = ex("OXH0031");
    public static final OXHException OXH0032 = ex("OXH0032");
    public static final OXHException OXH0033 = ex("OXH0033");
    public static final OXHException OXH0034 = ex("OXH0034");
    public static final OXHException OXH0035 = ex("OXH0035");
    public static final OXHException OXH0036 = ex("OXH0036");

    // Avro Errors
    public static final OXHException AVRO0001 = ex("AVRO0001");
    public static final OXHException AVRO0002 = ex("AVRO0002");
    public static final OXHException AVRO0003 = ex("AVRO0003");
    public static final OXHException AVRO0004 = ex("AVRO0004");
    public static final OXHException AVRO0005 = ex("AVRO0005");
    public static final OXHException AVRO0006 = ex("AVRO0006");
    public static final OXHException AVRO0007 = ex("AVRO0007");

    // Delimited Text Errors
    public static final OXHException OLH0001 = ex("OLH0001");
    public static final OXHException OLH0002 = ex("OLH0002");
    public static final OXHException OLH0003 = ex("OLH0003");
    public static final OXHException OLH0004 = ex("OLH0004");
    public static final OXHException OLH0005 = ex("OLH0005");
    public static final OXHException OLH0006 = ex("OLH0006");
    public static final OXHException OLH0007 = ex("OLH0007");
    public static final OXHException OLH0008 = ex("OLH0008");
    public static final OXHException OLH0009 = ex("OLH0009");
    public static final OXHException OLH0010 = ex("OLH0010");
    public static final OXHException OLH0011 = ex("OLH0011");
    public static final OXHException OLH0012 = ex("OLH0012");
    public static final OXHException OLH0013 = ex("OLH0013");
    public static final OXHException OLH0014 = ex("OLH0014");
    public static final OXHException OLH0016 = ex("OLH0016");
    public static final OXHException OLH0017 = ex("OLH0017");
    public static final OXHException OLH0018 = ex("OLH0018");
    public static final OXHException OLH0020 = ex("OLH0020");
    public static final OXHException OLH0021 = ex("OLH0021");

    /**
     * The KVST codes form their own group; like every constant here, each is a single instance
     * created when the class is initialized, in declaration order.
     */
    public static final OXHException KVST0001 = ex("KVST0001");
    public static final OXHException KVST0002 = ex("KVST0002");
    public static final OXHException KVST0003 = ex("KVST0003");
    public static final OXHException KVST0004 = ex("KVST0004");
    public static final OXHException KVST0005 = ex("KVST0005");
    public static final OXHException KVST0006 = ex("KVST0006");
    public static final OXHException KVST0007 = ex("KVST0007");
    public static final OXHException KVST0008 = ex("KVST0008");
    public static final OXHException KVST0009 = ex("KVST0009");
    public static final OXHException KVST0010 = ex("KVST0010");
    public static final OXHException KVST0011 = ex("KVST0011");
    public static final OXHException KVST0012 = ex("KVST0012");
    public static final OXHException KVST0013 = ex("KVST0013");
    public static final OXHException KVST0014 = ex("KVST0014");
    public static final OXHException KVST0015 = ex("KVST0015");
    public static final OXHException KVST0016 = ex("KVST0016");
    public static final OXHException KVST0017 = ex("KVST0017");
    public static final OXHException KVST0018 = ex("KVST0018");
    public static final OXHException KVST0019 = ex("KVST0019");
    public static final OXHException KVST0020 = ex("KVST0020");
    public static final OXHException KVST0021 = ex("KVST0021");
    public static final OXHException KVST0022 = ex("KVST0022");
    public static final OXHException KVST0023 = ex("KVST0023");
    public static final OXHException KVST0024 = ex("KVST0024");
    public static final OXHException KVST0025 = ex("KVST0025");
    public static final OXHException KVST0026 = ex("KVST0026");
    public static final OXHException KVST0027 = ex("KVST0027");
    public static final OXHException KVST0028 = ex("KVST0028");

    // JSON errors
    public static final OXHException JSON0001 = ex("JSON0001");

    // XMLFragments errors
    public static final OXHException XMLF0001 = ex("XMLF0001");
    public static final OXHException XMLF0002 = ex("XMLF0002");
    public static final OXHException XMLF0003 = ex("XMLF0003");
    public static final OXHException XMLF0004 = ex("XMLF0004");
    public static final OXHException XMLF0005 = ex("XMLF0005");
    public static final OXHException XMLF0008 = ex("XMLF0008");
    public static final OXHException XMLF0010 = ex("XMLF0010");
    public static final OXHException XMLF0011 = ex("XMLF0011");

    // Sequence File errors
    public static final OXHException SEQ0001 = ex("SEQ0001");
    public static final OXHException SEQ0002 = ex("SEQ0002");

    // Plain Text errors
    public static final OXHException TXT0001 = ex("TXT0001");
    public static final OXHException TXT0002 = ex("TXT0002");

    // Solr Errors
    public static final OXHException SOLR0001 = ex("SOLR0001");
    public static final OXHException SOLR0002 = ex("SOLR0002");

    /**
     * Fixed serial version; changing it makes previously serialized instances of this class fail
     * to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Used only by ex to build the prototype constants; the base class receives the code and a
     * null second argument, so no description is supplied.
     */
    private OXHException(QNameToken code) {
        super(code, null);
    }

    /**
     * Full constructor taking the error code, a description, a chained XQueryException and a
     * source location, all handed straight to the base class; since the class is final, only this
     * class and its package can call it.
     */
    protected OXHException(
            QNameToken code,
            String description,
            XQueryException oxqe,
            XQuerySourceLocation sourceLoc) {

        super(code, description, oxqe, sourceLoc);
    }

    /**
     * Builds a new instance for the given code, description and source location, always with a
     * null chained XQueryException, so the errors made here stay of this class rather than the
     * base type.
     */
    protected XQueryException create(
            QNameToken code,
            String description,
            XQuerySourceLocation sourceLoc) {

        return new OXHException(code, description, null, sourceLoc);
    }

    /**
     * Loads this package's ExceptionMessages bundle for the default locale on each call;
     * ResourceBundle caches loaded bundles, and a missing bundle ends in MissingResourceException.
     */
    protected ResourceBundle getMessageBundle() {
        return ResourceBundle.getBundle(
            "oracle.hadoop.xquery.exceptions.ExceptionMessages");
    }

    /**
     * Turns a bare code such as "OXH0016" into a qualified name in the Namespace.ORA_ERR
     * namespace, so every code here shares one namespace and differs only by its local name.
     */
    private static QNameToken name(String errorName) {
        return Namespace.ORA_ERR.createQName(errorName);
    }

    /**
     * Runs during static initialization for each constant; an exception thrown here would fail
     * initialization of the whole class and leave every code unusable.
     */
    private static OXHException ex(String errorName) {
        return new OXHException(name(errorName));
    }
}
