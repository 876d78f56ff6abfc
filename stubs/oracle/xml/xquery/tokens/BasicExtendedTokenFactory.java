// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.tokens;

/** Adds the engine's extended tokens: meta tokens carrying Java objects, and array tuples. */
public class BasicExtendedTokenFactory extends BasicTokenFactory {
  public static final BasicExtendedTokenFactory INSTANCE = new BasicExtendedTokenFactory();

  protected BasicExtendedTokenFactory() {
  }

  public MetaToken createMetaToken(Object metaKind, Object metaData) {
    return new Meta(metaKind, metaData);
  }

  public ArrayTupleToken createArrayTuple(Token[] items) {
    return new ArrayTuple(items.clone());
  }

  static final class Meta extends Simple implements MetaToken {
    private final Object metaKind;
    private final Object metaData;

    Meta(Object metaKind, Object metaData) {
      super(Token.Kind.META);
      this.metaKind = metaKind;
      this.metaData = metaData;
    }

    public Object getMetaKind() {
      return metaKind;
    }

    public Object getMetaData() {
      return metaData;
    }
  }

  static final class ArrayTuple extends Simple implements ArrayTupleToken {
    private final Token[] items;

    ArrayTuple(Token[] items) {
      super(Token.Kind.ARRAY_TUPLE);
      this.items = items;
    }

    public int getArity() {
      return items.length;
    }

    public Token getItem(int i) {
      return items[i];
    }
  }
}
