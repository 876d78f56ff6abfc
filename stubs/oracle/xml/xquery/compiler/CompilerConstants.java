// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler;

import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.IntegerToken;

public final class CompilerConstants {
  public static final IntegerToken INTEGER_0 = BasicTokenFactory.INSTANCE.createInteger(0);
  public static final IntegerToken INTEGER_1 = BasicTokenFactory.INSTANCE.createInteger(1);
}
