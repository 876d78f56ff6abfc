// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.operators;

import java.lang.reflect.Method;

/**
 * Binds a function to the iterator class implementing it (the class has a public constructor
 * (Context, Context, TokenIterator[])), or to a public static Java method.
 */
public class TokenIteratorBindingFactory {
  private final Class implClass;
  private final Method method;

  public TokenIteratorBindingFactory(Class implClass) {
    this.implClass = implClass;
    this.method = null;
  }

  public TokenIteratorBindingFactory(Method method) {
    this.implClass = method.getDeclaringClass();
    this.method = method;
  }

  public Class getImplClass() {
    return implClass;
  }

  /** The static method called, or null for an iterator class. */
  public Method getMethod() {
    return method;
  }
}
