package oracle.hadoop.xquery.exceptions;

/**
 * Exception for internal errors of Oracle XQuery for Hadoop
 */
@SuppressWarnings("serial")
public class OXHInternalException extends RuntimeException {

    /** Default constructor */
    public OXHInternalException() {
        super();
    }

    /**
     *  Constructor with the specified message
     */
    public OXHInternalException(String message) {
        super(message);
    }

    /**
     *  Constructor with the specified message and cause
     */
    public OXHInternalException(String message, Throwable cause) {
        super(message,cause);
    }

    /**
     *  Constructor with the specified cause
     */
    public OXHInternalException(Throwable cause) {
        // With a null cause the message is null. Otherwise the message is the cause's toString().
        super(cause);
    }
}
