// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.exceptions;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import oracle.xml.xquery.tokens.QNameToken;

/**
 * A query error identified by its code. Static instances are prototypes: create(...) builds the
 * exception that is thrown. Its message is "CODE: text", the text being the pattern that
 * getMessageBundle() has for the code's local name (or else the prototype's own description)
 * formatted with the arguments; missing arguments are empty. The XQJ vendor code is the code's
 * canonical string. Two exceptions are equal when their codes are.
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
    super(description == null ? String.valueOf(code == null ? null : code.getName()) : description,
        code == null ? null : code.canonicalString());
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
    String key = code == null ? "" : code.getName();
    if (args == null) {
      args = new Object[0];
    }
    String pattern = description;
    try {
      ResourceBundle bundle = getMessageBundle();
      if (bundle != null && bundle.containsKey(key)) {
        pattern = bundle.getString(key);
      }
    } catch (MissingResourceException e) {
      // no bundle: the prototype's description, if any, is the pattern
    }
    if (pattern == null) {
      return args.length == 0 ? key : key + ": " + String.join(", ", Arrays.stream(args).map(String::valueOf).toArray(String[]::new));
    }
    MessageFormat format = new MessageFormat(pattern);
    int count = format.getFormatsByArgumentIndex().length;
    if (args.length < count) {
      Object[] padded = Arrays.copyOf(args, count);
      Arrays.fill(padded, args.length, count, "");
      args = padded;
    }
    return key + ": " + format.format(args);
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

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof XQueryException)) {
      return false;
    }
    QNameToken other = ((XQueryException) o).code;
    if (code == null || other == null) {
      return code == other;
    }
    return code.getName().equals(other.getName()) && java.util.Objects.equals(code.getURI(), other.getURI());
  }

  @Override
  public int hashCode() {
    return code == null ? 0 : code.getName().hashCode();
  }
}
