// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.xqjimpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import oracle.xml.xquery.OXQAnnotation;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.runtime.util.TokenBuffer;
import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;

/** The annotations of a function declaration, in declaration order. Lookups give null when absent. */
public class OXQCAnnotations implements Iterable<OXQCAnnotations.Annotation> {
  private final List<Annotation> annotations = new ArrayList<>();

  public OXQCAnnotations(Context ctx) {
  }

  public void add(javax.xml.namespace.QName name, TokenBuffer content, XQuerySourceLocation loc) {
    annotations.add(new Annotation(name, content == null ? new TokenBuffer() : content, loc));
  }

  public Iterator<OXQCAnnotations.Annotation> iterator() {
    return annotations.iterator();
  }

  public boolean hasAnnotation(javax.xml.namespace.QName name) {
    return !get(name).isEmpty();
  }

  public List get(javax.xml.namespace.QName name) {
    List<Annotation> result = new ArrayList<>();
    for (Annotation a : annotations) {
      if (a.name.equals(name)) {
        result.add(a);
      }
    }
    return result;
  }

  /** The annotation with this name, or null. */
  public OXQCAnnotations.Annotation getOne(javax.xml.namespace.QName name) throws XQueryException {
    List<?> found = get(name);
    return found.isEmpty() ? null : (Annotation) found.get(0);
  }

  /** The first literal of the annotation, or null. */
  public Token getValue(javax.xml.namespace.QName name, boolean single) throws XQueryException {
    Annotation a = getOne(name);
    return a == null || a.buffer.size() == 0 ? null : a.buffer.get(0);
  }

  public String getString(javax.xml.namespace.QName name) throws XQueryException {
    return getString(name, false);
  }

  public String getString(javax.xml.namespace.QName name, boolean single) throws XQueryException {
    return getAsString(name, single);
  }

  public String getAsString(javax.xml.namespace.QName name) throws XQueryException {
    return getAsString(name, false);
  }

  public String getAsString(javax.xml.namespace.QName name, boolean single) throws XQueryException {
    Token t = getValue(name, single);
    return t instanceof AtomicToken ? ((AtomicToken) t).serialize() : null;
  }

  public XQuerySourceLocation getSourceLoc(javax.xml.namespace.QName name) {
    for (Annotation a : annotations) {
      if (a.name.equals(name)) {
        return a.location;
      }
    }
    return null;
  }

  /** One annotation: its name, literal values and location. */
  public static class Annotation implements OXQAnnotation {
    private final javax.xml.namespace.QName name;
    private final TokenBuffer buffer;
    private final XQuerySourceLocation location;

    Annotation(javax.xml.namespace.QName name, TokenBuffer buffer, XQuerySourceLocation location) {
      this.name = name;
      this.buffer = buffer;
      this.location = location;
    }

    public javax.xml.namespace.QName getName() {
      return name;
    }

    public XQuerySourceLocation getLocation() {
      return location;
    }

    public TokenBuffer getBuffer() {
      return buffer;
    }

    public List<String> getStrings() throws XQueryException {
      List<String> strings = new ArrayList<>();
      for (int i = 0; i < buffer.size(); i++) {
        Token t = buffer.get(i);
        if (t instanceof AtomicToken) {
          strings.add(((AtomicToken) t).serialize());
        }
      }
      return strings;
    }
  }
}
