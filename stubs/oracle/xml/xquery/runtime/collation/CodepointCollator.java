// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.runtime.collation;

/** The Unicode codepoint collation: strings ordered by their code points. */
public class CodepointCollator {
  public static final CodepointCollator INSTANCE = new CodepointCollator();

  public int compare(String a, String b) {
    int i = 0;
    int j = 0;
    while (i < a.length() && j < b.length()) {
      int ca = a.codePointAt(i);
      int cb = b.codePointAt(j);
      if (ca != cb) {
        return ca < cb ? -1 : 1;
      }
      i += Character.charCount(ca);
      j += Character.charCount(cb);
    }
    return i < a.length() ? 1 : j < b.length() ? -1 : 0;
  }
}
