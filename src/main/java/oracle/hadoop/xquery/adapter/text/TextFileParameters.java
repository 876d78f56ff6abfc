/*
 * Holds the settings of the text file functions: serialization method, record split delimiter and
 * output compression. On the master, loadMaster reads these from annotations and validates them.
 * saveMaster then writes the delimiter and the codec name into Properties, and loadWorker restores
 * them from those same keys, so the two methods must stay in step. For the XML method, character
 * mappings are registered that replace four newline characters with hexadecimal character
 * references instead of raw line breaks.
 */
package oracle.hadoop.xquery.adapter.text;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import oracle.hadoop.xquery.adapter.OXHCompressionParameters;
import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHFileParameters;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.operators.OXHOperatorKind;
import oracle.hadoop.xquery.util.HadoopCompatibility;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.util.IOTools;
import oracle.xml.xquery.util.Namespace;
import oracle.xml.xquery.xqjimpl.OXQCAnnotations;
import oracle.xml.xquery.xqjimpl.OXQCSerializationParameters;

/**
 * Parameters of the text file functions.
 */
public final class TextFileParameters extends OXHFileParameters
{
    public static final Namespace NS_TEXT = OXHDataFormat.TEXT.getNamespaces()[0];

    // Annotations recognized on the text file functions.

    private static final QName ANN_FILE =
        NS_TEXT.createJavaQName("file");
    private static final QName ANN_SPLIT =
        NS_TEXT.createJavaQName("split");
    private static final QName ANN_SPLIT_MIN =
        NS_TEXT.createJavaQName("split-min");
    private static final QName ANN_SPLIT_MAX =
        NS_TEXT.createJavaQName("split-max");
    private static final QName ANN_COMPRESS =
        NS_TEXT.createJavaQName("compress");

    /**
     * isRecognizedAnnotation checks names against this list; any of these five text annotations is
     * recognized.
     */
    private static final List<QName> ANN_RECOGNIZED =
        Arrays.asList(new QName[]{ANN_FILE, ANN_SPLIT, ANN_SPLIT_MIN, ANN_SPLIT_MAX, ANN_COMPRESS});

    /**
     * Line feed, carriage return, U+0085 and U+2028 are mapped; TextFileSerParamsFunc in this
     * package reads the same array.
     */
    static final char[] NEWLINE_CHAR_MAPPINGS = new char[]{'\n', '\r', '\u0085', '\u2028'};

    // The only encoding accepted for text files; any other requested encoding is a user error.
    public static final Charset HADOOP_TEXT_FILE_ENCODING = IOTools.UTF_8;

    /** persisting compression parameters */
    private static final String KEY_CODEC =
        NS_TEXT.createJavaQName("compress-codec").toString();

    /**
     * Used when the operator has no method annotation.
     */
    private static final OXQCSerializationParameters.SerializationMethod DEFAULT_METHOD =
        OXQCSerializationParameters.SerializationMethod.TEXT;

    /**
     * Null when no split annotation was given; set by loadMaster on the master and by loadWorker
     * on workers.
     */
    private String m_splitDelimiter;
    /**
     * Null unless a compress annotation was present; rebuilt on workers from the saved codec name.
     */
    private OXHCompressionParameters m_compressionParameters;

    TextFileParameters()
    {
        super(ANN_SPLIT_MIN, ANN_SPLIT_MAX, ANN_FILE);
    }

    @Override
    public void loadMaster(
        QName operator,
        OXQCAnnotations annotations,
        Operator function,
        OXHOperatorKind operatorKind,
        OXHConfiguration conf)
        throws XQueryException
    {
        // The base load runs before the method and encoding checks below, which read m_serParams.
        super.loadMaster(operator, annotations, function, operatorKind, conf);

        // method
        {
            // The method is the string value of the annotation named by the operator itself;
            // absence selects TEXT.
            String method = annotations.getString(operator, false);
            if (method == null)
            {
                m_serParams.setMethod(DEFAULT_METHOD);
            }
            else
            {

                setMethod(method, function);
            }
            switch (m_serParams.getMethodEnum())
            {
                case TEXT:
                    break;
                case XML:
                    // For example, a line feed in XML output becomes "&#xA;" and a carriage return
                    // becomes "&#xD;".
                    addNewLineCharacterMappings(m_serParams);
                    break;
                default:
                    {
                        XQuerySourceLocation loc = annotations.getSourceLoc(operator);
                        // This branch is reached only when a method string was given, since the
                        // null case set TEXT above.
                        throw OXHException.OXH0005.create(loc, method);
                    }
            }
        }

        // Only UTF-8 is accepted; a request for any other encoding raises TXT0001 with both names,
        // located at the serialization encoding annotation.
        if (!HADOOP_TEXT_FILE_ENCODING.equals(m_serParams.getEncoding()))
        {
            XQuerySourceLocation loc = annotations.getSourceLoc(Namespace.SER.createJavaQName(
                "encoding"));
            throw OXHException.TXT0001.create(loc, m_serParams.getEncoding(),
                                              HADOOP_TEXT_FILE_ENCODING.name());
        }

        // split
        {
            String splitDelim = annotations.getAsString(ANN_SPLIT, false);
            if (splitDelim != null)
            {
                // Not allowed when the function takes more than one argument
                if (function.getArity() > 1)
                {
                    // For example, a two-argument function that also carries a split annotation
                    // fails here, because its delimiter must come from the argument.
                    throw OXHException.OXH0028.create(annotations.getSourceLoc(ANN_SPLIT),
                                                      ANN_SPLIT.toString());
                }
                // Requires Hadoop support for custom text file delimiters.
                if (!HadoopCompatibility.supportsCustomTextFileDelimiter())
                {
                    // The same Hadoop capability check as in TextFileCollection, raised here as an
                    // error at the annotation's location.
                    throw OXHException.TXT0002.create(annotations.getSourceLoc(ANN_SPLIT));
                }
            }
            // Assigned even when null, so a missing annotation clears any earlier delimiter.
            m_splitDelimiter = splitDelim;
        }
        OXQCAnnotations.Annotation ann = annotations.getOne(ANN_COMPRESS);
        if (ann != null)
        {
            // The compression parameters are built from the annotation together with the
            // configuration.
            m_compressionParameters = new OXHCompressionParameters(conf, ann);
        }
    }


    @Override
    public void saveMaster(Properties conf)
    {
        super.saveMaster(conf);

        // The delimiter is written only when set; loadWorker then reads back null for an absent
        // key.
        if (m_splitDelimiter != null)
        {
            conf.setProperty(ANN_SPLIT.toString(),
                             m_splitDelimiter);
        }
        if (m_compressionParameters != null)
        {
            // Only the codec name is persisted; the worker rebuilds the full parameters from it.
            String codecName = m_compressionParameters.getCodecName();
            conf.setProperty(KEY_CODEC, codecName);
        }
    }

    @Override
    public void loadWorker(Properties conf, OXHConfiguration extConf)
        throws XQueryException
    {
        super.loadWorker(conf, extConf);

        // The key matches the one used by saveMaster, ANN_SPLIT's string form.
        m_splitDelimiter = conf.getProperty(ANN_SPLIT.toString(), null);

        String codec = conf.getProperty(KEY_CODEC);
        if (codec != null)
        {
            // Rebuilt using the worker's configuration, because only the name crossed over.
            m_compressionParameters = new OXHCompressionParameters(extConf, codec);
        }
    }

    public String getSplitDelimiter()
    {
        return m_splitDelimiter;
    }

    public OXHCompressionParameters getCompressionParameters()
    {
        return m_compressionParameters;
    }

    public static void addNewLineCharacterMappings(OXQCSerializationParameters params)
    {
        // Called by loadMaster for the XML method; each of the four characters gets its own
        // mapping.
        addCharacterMappings(params, NEWLINE_CHAR_MAPPINGS);
    }

    private static void addCharacterMappings(OXQCSerializationParameters params, char[] chars)
    {
        // A single builder is reused and cleared before each character, so each mapping string
        // holds only its own escape.
        StringBuilder mapString = new StringBuilder();
        for (char c : chars)
        {
            mapString.delete(0, mapString.length());
            appendMapString(mapString, c);
            params.addCharacterMapping(c, mapString.toString());
        }
    }

    /**
     * Writes the escape for the character
     *
     * @param mapString the character map string
     * @param c used to determine the char map value.
     */
    public static void appendMapString(StringBuilder mapString, char c)
    {
        mapString.append("&#x");
        mapString.append(Integer.toHexString(c).toUpperCase());
        mapString.append(';');

    }

    @Override
    protected boolean isRecognizedAnnotation(QName name)
    {
        // This is a linear lookup over the five annotation names.
        return ANN_RECOGNIZED.contains(name);
    }

}
