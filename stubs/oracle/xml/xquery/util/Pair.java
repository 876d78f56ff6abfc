// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.util;

/** An immutable pair of values. */
public class Pair<A,B> {
  private final A first;
  private final B second;

  private Pair(A first, B second) {
    this.first = first;
    this.second = second;
  }

  public static <A,B> Pair<A,B> of(A a, B b) {
    return new Pair<>(a, b);
  }

  public static boolean nullEquals(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  public A first() {
    return first;
  }

  public B second() {
    return second;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Pair && nullEquals(first, ((Pair<?,?>) o).first) && nullEquals(second, ((Pair<?,?>) o).second);
  }

  @Override
  public int hashCode() {
    return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
  }
}
