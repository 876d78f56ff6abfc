// Stand-in for the database loader's utilities (oracle.hadoop.utils), written from the project's callers.

package oracle.hadoop.utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * SQL identifier helpers. Identifiers are returned in their SQL form: a double-quoted identifier keeps
 * its quotes (and its case), an unquoted one is returned as written. normalizeSQLName gives the form a
 * database stores: quotes removed for quoted names, upper case for unquoted ones.
 */
public final class DBUtils
{
  private DBUtils() {}

  /**
   * Splits a list of SQL identifiers at each separator outside double quotes, e.g.
   * {@code a, "B,c"} gives [a, "B,c"]. An empty or badly quoted identifier throws ParseException.
   */
  public static List<String> parseSQLIdentifiers(String list, char separator) throws ParseException
  {
    List<String> result = new ArrayList<>();
    boolean quoted = false;
    int start = 0;
    for (int i = 0; i <= list.length(); i++)
    {
      if (i == list.length() || (!quoted && list.charAt(i) == separator))
      {
        if (quoted)
          throw new ParseException("unterminated quoted identifier: " + list, i);
        result.add(checkIdentifier(list.substring(start, i), start));
        start = i + 1;
      }
      else if (list.charAt(i) == '"')
        quoted = !quoted;
    }
    return result;
  }

  /**
   * Splits {@code [schema.]table} at the dot outside quotes; the result is {schema or null, table}.
   */
  public static String[] splitTableName(String name) throws ParseException
  {
    List<String> parts = parseSQLIdentifiers(name, '.');
    if (parts.size() > 2)
      throw new ParseException("too many parts in table name: " + name, 0);
    return parts.size() == 1 ? new String[] {null, parts.get(0)}
                             : new String[] {parts.get(0), parts.get(1)};
  }

  /** {@code "Emp"} gives Emp, {@code emp} gives EMP; null stays null. */
  public static String normalizeSQLName(String name)
  {
    if (name == null)
      return null;
    String s = name.trim();
    if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
      return s.substring(1, s.length() - 1).replace("\"\"", "\"");
    return s.toUpperCase(Locale.ROOT);
  }

  private static String checkIdentifier(String id, int offset) throws ParseException
  {
    String s = id.trim();
    if (s.isEmpty())
      throw new ParseException("empty identifier", offset);
    if (s.startsWith("\""))
    {
      String inner = s.length() >= 2 && s.endsWith("\"") ? s.substring(1, s.length() - 1) : null;
      if (inner == null || inner.isEmpty() || inner.replace("\"\"", "").indexOf('"') >= 0)
        throw new ParseException("bad quoted identifier: " + s, offset);
    }
    else
    {
      for (int i = 0; i < s.length(); i++)
      {
        char c = s.charAt(i);
        if (!(Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#'))
          throw new ParseException("bad character '" + c + "' in identifier: " + s, offset + i);
      }
    }
    return s;
  }
}
