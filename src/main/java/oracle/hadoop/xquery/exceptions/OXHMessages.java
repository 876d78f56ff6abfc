/*
 * Formats messages by numeric id: the id's string form is the key into this package's Messages
 * bundle, loaded once, and args fill its MessageFormat placeholders.
 */
package oracle.hadoop.xquery.exceptions;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Oracle XQuery for Hadoop Messages.
 */
public final class OXHMessages {

    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle(
        OXHMessages.class.getPackage().getName() + ".Messages");

    public static String get(int id, Object ... args) {
        return MessageFormat.format(MESSAGES.getString(String.valueOf(id)), args);
    }

    private OXHMessages() {}

}
