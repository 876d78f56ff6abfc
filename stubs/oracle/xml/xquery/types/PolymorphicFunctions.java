// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.types;

import oracle.xml.xquery.compiler.FirstOrderExpression;

public class PolymorphicFunctions {
  public abstract static class TypeCheckInterface {
    protected TypeCheckInterface() {
    }

    public abstract XQueryType returnType(FirstOrderExpression funcall, boolean isUpdating);
  }
}
