package oracle.hadoop.xquery.cli;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A command-line failure with the program's exit code: 1 for argument errors, 2 for run
 * failures. Its texts come from the bundle oracle.hadoop.xquery.cli.Messages.
 */
public class OXHCliException extends Exception
{
    private static final long serialVersionUID = 1L;

    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("oracle.hadoop.xquery.cli.Messages");

    private final int m_code;

    public OXHCliException(int code, String msg)
    {
        this(code, msg, null);
    }

    public OXHCliException(int code, String msg, Throwable cause)
    {
        super(msg, cause);
        m_code = code;
    }

    public int getCode()
    {
        return m_code;
    }

    public static String createMessage(int id, Object[] args)
    {
        return MessageFormat.format(MESSAGES.getString(Integer.toString(id)), args);
    }
}
