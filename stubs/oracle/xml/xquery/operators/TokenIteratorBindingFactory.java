// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.operators;

/**
 * Binds a function to the iterator class implementing it; the class has a public constructor
 * (Context, Context, TokenIterator[]).
 */
public class TokenIteratorBindingFactory {
  private final Class implClass;

  public TokenIteratorBindingFactory(Class implClass) {
    this.implClass = implClass;
  }

  public Class getImplClass() {
    return implClass;
  }
}
