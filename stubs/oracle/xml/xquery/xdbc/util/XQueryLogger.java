// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.xdbc.util;

public interface XQueryLogger {
  void error(String message);

  void warning(String message);

  void info(String message);

  void debug(String message);

  void debug(String message, Throwable t);

  void error(String message, Throwable t);

  void warning(String message, Throwable t);

  void info(String message, Throwable t);

  void notice(String message);

  void notice(String message, Throwable t);

  void trace(String message);

  void trace(String message, Throwable t);

  boolean isNoticeEnabled();

  boolean isTraceEnabled();

  boolean isErrorEnabled();

  boolean isWarningEnabled();

  boolean isInfoEnabled();

  boolean isDebugEnabled();
}
