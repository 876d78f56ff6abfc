// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.exceptions;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import oracle.xml.xquery.tokens.QNameToken;

/**
 * A query error identified by its code. Static instances are prototypes; create(...) builds the
 * exception that is thrown, with the message taken from getMessageBundle() when it has the code.
 */
public class XQueryException extends javax.xml.xquery.XQException {
  private static final long serialVersionUID = 1L;

  private final QNameToken code;
  private final String description;
  private XQuerySourceLocation sourceLocation;
  private transient Object attachment;

  protected XQueryException(QNameToken code, String description) {
    this(code, description, null, null);
  }

  protected XQueryException(QNameToken code, String description, XQueryException cause, XQuerySourceLocation sourceLoc) {
    super(description == null ? String.valueOf(code) : description, code == null ? null : code.canonicalString());
    this.code = code;
    this.description = description;
    this.sourceLocation = sourceLoc;
    if (cause != null) {
      initCause(cause);
    }
  }

  public XQueryException create(Object... args) {
    return create(null, null, args);
  }

  public XQueryException create(XQuerySourceLocation loc, Object... args) {
    return create(loc, null, args);
  }

  public XQueryException create(Throwable cause, Object... args) {
    return create(null, cause, args);
  }

  public XQueryException create(XQuerySourceLocation loc, Throwable cause, Object... args) {
    XQueryException e = create(code, formatMessage(args), loc);
    if (cause != null && e.getCause() == null) {
      e.initCause(cause);
    }
    return e;
  }

  /** Builds a new exception of the prototype's class; subclasses override it. */
  protected XQueryException create(QNameToken code, String description, XQuerySourceLocation sourceLoc) {
    return new XQueryException(code, description, null, sourceLoc);
  }

  /** The bundle holding the message patterns, keyed by the local name of the code. */
  protected ResourceBundle getMessageBundle() {
    return null;
  }

  private String formatMessage(Object[] args) {
    String key = code == null ? null : code.getName();
    String pattern = null;
    try {
      ResourceBundle bundle = getMessageBundle();
      if (bundle != null && key != null) {
        pattern = bundle.getString(key);
      }
    } catch (MissingResourceException e) {
      pattern = null;
    }
    if (pattern != null) {
      return key + ": " + MessageFormat.format(pattern, args);
    }
    return args == null || args.length == 0 ? key : key + ": " + Arrays.toString(args);
  }

  public QNameToken getErrorCode() {
    return code;
  }

  public String getDescription() {
    return description;
  }

  public XQuerySourceLocation getSourceLocation() {
    return sourceLocation;
  }

  public void setSourceLocation(XQuerySourceLocation loc) {
    this.sourceLocation = loc;
  }

  public Object getAttachment() {
    return attachment;
  }

  public void setAttachment(Object attachment) {
    this.attachment = attachment;
  }

  /** Two exceptions are equal when they carry the same error code. */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof XQueryException)) {
      return false;
    }
    QNameToken other = ((XQueryException) o).code;
    return code == null ? other == null : code.equals(other);
  }

  @Override
  public int hashCode() {
    return code == null ? 0 : code.hashCode();
  }
}
