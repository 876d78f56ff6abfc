/*
 * Holds three optional file-format settings taken from annotations: an output name, a minimum
 * split size and a maximum split size. Each setting is enabled only when the subclass passes a
 * non-null annotation QName to the constructor. On the master, loadMaster parses the annotations
 * and saveMaster writes the values into Properties keyed by the QName's string form. On the
 * worker, loadWorker reads those same keys back, so it depends on properties produced by
 * saveMaster.
 */
package oracle.hadoop.xquery.adapter;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.operators.OXHOperatorKind;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQueryStaticException;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.tokens.IntegerToken;
import oracle.xml.xquery.tokens.StringToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xqjimpl.OXQCAnnotations;

/**
 * Serialization parameters for file formats.
 */
public abstract class OXHFileParameters extends OXHParameters {

    protected OXHFileParameters(QName splitMinAnnName, QName splitMaxAnnName, QName outputNameAnnName) {
        m_splitMinAnnName = splitMinAnnName;
        m_splitMaxAnnName = splitMaxAnnName;
        m_outputNameAnnName = outputNameAnnName;
    }

    public static final String ANN_FILE_LOCAL_NAME = "file";

    /**
     * The name of the output file.
     */
    private final QName m_outputNameAnnName;
    protected String m_outputName;

    public static final String ANN_SPLIT_MIN_LOCAL_NAME = "split-min";

    /**
     * Minimum input split.
     */
    private final QName m_splitMinAnnName;
    /**
     * Null if none.
     */
    protected Long m_splitMin;

    public static final String ANN_SPLIT_MAX_LOCAL_NAME = "split-max";

    /**
     * Maximum input split.
     */
    private final QName m_splitMaxAnnName;
    /**
     * Null if none.
     */
    protected Long m_splitMax;
    /**
     * Matches explicit size in K, M, or G.
     */
    private static final Pattern ANN_SPLIT_SIZE_PATTERN = Pattern.compile("(\\d+)\\s*([kmg])?", Pattern.CASE_INSENSITIVE);

    @Override
    public void loadMaster(QName targetElementName, OXQCAnnotations anns, Operator op, OXHOperatorKind opKind, OXHConfiguration mrConf) throws XQueryException {
        super.loadMaster(targetElementName, anns, op, opKind, mrConf);
        // A null annotation name disables the setting, which then stays null; getSplitMin and
        // getSplitMax return null in that case.
        m_outputName = (m_outputNameAnnName != null)? loadOutputName(anns, m_outputNameAnnName) : null;
        m_splitMin = (m_splitMinAnnName != null)? loadSplitSize(anns, m_splitMinAnnName) : null;
        m_splitMax = (m_splitMaxAnnName != null)? loadSplitSize(anns, m_splitMaxAnnName) : null;
    }

    public static String loadOutputName(OXQCAnnotations anns, QName innerAnn) throws XQueryException {
        String result = anns.getString(innerAnn);
        if (result == null) {
            return null;
        }
        checkOutputNameSyntax(result);
        return result;
    }

    /**
     * Accepts an integer token as is, or a string of digits with an optional k, m or g suffix in
     * either case, possibly separated by whitespace. For example, "64 M" gives 64 * 1048576 =
     * 67108864 and "2k" gives 2048. A missing annotation returns null.
     */
    public static Long loadSplitSize(OXQCAnnotations anns, QName ann) throws XQueryException {
        Token v = anns.getValue(ann,true);
        if (v == null) {
            return null;
        }
        switch (v.getKind()) {
            case Token.Kind.STRING: {
                String s = ((StringToken) v).getStringValue();
                Matcher m = ANN_SPLIT_SIZE_PATTERN.matcher(s);
                if (m.matches()) {
                    try {
                        long size = Long.parseLong(m.group(1));
                        String unit = m.group(2);
                        // With no suffix the number is taken as bytes.
                        if ((unit != null) && !unit.isEmpty()) {
                            switch (Character.toLowerCase(unit.charAt(0))) {
                                case 'k': size *= 1024; break;
                                case 'm': size *= 1024L * 1024; break;
                                case 'g': size *= 1024L * 1024 * 1024; break;
                                default: throw new IllegalStateException();  // regexp limits values to k, m, g
                            }
                        }
                        return size;
                    }
                    catch (NumberFormatException e) {}
                }
                break;
            }
            case Token.Kind.INTEGER:
                return ((IntegerToken) v).longValueExact();
            default:
                break;
        }
        // Reached for strings that do not match the pattern and for any other token kind; the
        // message names INTEGER and STRING as the accepted kinds.
        throw XQueryStaticException.BAD_FX_ANNOTATION2.create(anns.getSourceLoc(ann), ann, Token.Kind.toString(Token.Kind.INTEGER) + "," + Token.Kind.toString(Token.Kind.STRING));
    }

    @Override
    public void saveMaster(Properties out) {
        super.saveMaster(out);
        // Values are written only when both the key and the value are present, since Properties
        // does not accept null values.
        if ((m_outputNameAnnName != null) && (m_outputName != null)) {
            out.setProperty(m_outputNameAnnName.toString(), m_outputName);
        }
        if ((m_splitMinAnnName != null) && (m_splitMin != null)) {
            // Sizes are stored as decimal strings so that Long.valueOf in loadWorker reads back
            // the same number.
            out.setProperty(m_splitMinAnnName.toString(), String.valueOf(m_splitMin));
        }
        if ((m_splitMaxAnnName != null) && (m_splitMax != null)) {
            out.setProperty(m_splitMaxAnnName.toString(), String.valueOf(m_splitMax));
        }
    }

    @Override
    public void loadWorker(Properties in, OXHConfiguration mrConf) throws XQueryException {
        super.loadWorker(in, mrConf);
        // The worker uses the same QName-derived keys as saveMaster, and a missing property means
        // the setting is absent.
        m_outputName = (m_outputNameAnnName != null)? in.getProperty(m_outputNameAnnName.toString()) : null;
        String splitMin = (m_splitMinAnnName != null)? in.getProperty(m_splitMinAnnName.toString()) : null;
        m_splitMin = (splitMin != null)? Long.valueOf(splitMin) : null;
        String splitMax = (m_splitMaxAnnName != null)? in.getProperty(m_splitMaxAnnName.toString()) : null;
        m_splitMax = (splitMax != null)? Long.valueOf(splitMax) : null;
    }

    /**
     * Returns the output filename or null if none specified.
     */
    public final String getOutputName() {
        return m_outputName;
    }

    /**
     * Check that the argument is a well formed output name.
     * @throws XQueryException If the identifier is invalid
     */
    public static void checkOutputNameSyntax(String name) throws XQueryException {
        // An empty name fails with OXH0024. Otherwise the first character that is not allowed
        // fails with OXH0025, which reports that character and the whole name.
        int l = name.length();
        if (l == 0) {
            throw OXHException.OXH0024.create();
        }
        for (int i = 0; i < l; ++i) {
            char c = name.charAt(i);
            if (!isOutputNameChar(c)) {
                throw OXHException.OXH0025.create(String.valueOf(c), name);
            }
        }
    }

    /**
     * Only ASCII letters and digits are allowed. For example, '_' (95) is at least 'A' but lies
     * between 'Z' and 'a', so it is rejected, and '-' (45) is below 'A' and is not a digit.
     */
    public static boolean isOutputNameChar(char c) {
        if (c >= 'A') {
            return (c <= 'Z') || (c >= 'a') && (c <= 'z');
        }
        return ((c >= '0') && (c <= '9'));
    }

    public final Long getSplitMin() {
        return m_splitMin;
    }

    public final Long getSplitMax() {
        return m_splitMax;
    }
}
