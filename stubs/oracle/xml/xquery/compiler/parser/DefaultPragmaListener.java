// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler.parser;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import javax.xml.namespace.QName;
import oracle.xml.xquery.OXQOptions;
import oracle.xml.xquery.compiler.CompilerTools;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.exceptions.XQueryStaticException;
import oracle.xml.xquery.operators.ExternalImplementationDetails;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.operators.TokenIteratorBindingFactory;
import oracle.xml.xquery.xdbc.XQueryPragmaListener;
import oracle.xml.xquery.xqjimpl.OXQCAnnotations;

/**
 * The engine's own configuration of external functions: %java:binding("Class") binds the iterator
 * class (constructor (Context, Context, TokenIterator[])), %java:binding("Class#method") a public
 * static method taking as many parameters as the function.
 */
public class DefaultPragmaListener implements XQueryPragmaListener {
  private static final QName JAVA_BINDING = new QName("http://xmlns.oracle.com/xdk/xquery/java", "binding");

  public DefaultPragmaListener() {
  }

  public void pragma(int streamIndex, String pragma, String content, XQuerySourceLocation loc) throws XQueryException {
  }

  public void configureOperator(Operator operator, OXQOptions options, OXQCAnnotations annotations) throws XQueryException {
    ExternalImplementationDetails details = CompilerTools.getImplDetailsIfExternalFn(operator);
    String spec = annotations == null ? null : annotations.getString(JAVA_BINDING);
    if (details == null || details.getBinding() != null || spec == null) {
      return;
    }
    XQuerySourceLocation loc = annotations.getSourceLoc(JAVA_BINDING);
    int hash = spec.indexOf('#');
    Class<?> c = load(hash < 0 ? spec : spec.substring(0, hash), loc);
    if (hash < 0) {
      details.bind(new TokenIteratorBindingFactory(c));
      return;
    }
    String name = spec.substring(hash + 1);
    for (Method m : c.getMethods()) {
      if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers())
          && m.getParameterTypes().length == operator.getArity()) {
        details.bind(new TokenIteratorBindingFactory(m));
        return;
      }
    }
    throw XQueryStaticException.CLASS_NOT_FOUND.create(loc, spec);
  }

  private static Class<?> load(String name, XQuerySourceLocation loc) throws XQueryException {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    try {
      return Class.forName(name, false, loader != null ? loader : DefaultPragmaListener.class.getClassLoader());
    } catch (ClassNotFoundException | LinkageError e) {
      throw XQueryStaticException.CLASS_NOT_FOUND.create(loc, e, name);
    }
  }
}
