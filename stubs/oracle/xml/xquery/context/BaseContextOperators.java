// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.context;

import oracle.xml.xquery.operators.Operator;

public final class BaseContextOperators {
  public static final Operator AVG = null;
  public static final Operator CONCATENATE = null;
  public static final Operator COUNT = null;
  public static final Operator EMPTY = null;
  public static final Operator EXISTS = null;
  public static final Operator GENERATE_KEY = null;
  public static final Operator GENERIC_DIVIDE = null;
  public static final Operator INTEGER_EQ = null;
  public static final Operator MAX = null;
  public static final Operator MIN = null;
  public static final Operator SUM = null;
  public static final Operator TRUE = null;
}
