// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.operators;

import oracle.xml.xquery.tokens.QNameToken;

/**
 * A built-in function, implemented by the iterator class it names (or, without a class name, by the
 * code generator itself: the compiler's internal operators).
 */
public class BaseOperator extends Operator {
  private final String implClassName;

  public BaseOperator(QNameToken name, Signature signature, String implClassName) {
    super(name, signature);
    this.implClassName = implClassName;
  }

  public String getImplClassName() {
    return implClassName;
  }

  public static class Builder extends Operator.Builder {
    public Builder() {
    }
  }
}
