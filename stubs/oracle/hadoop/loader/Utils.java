// Stand-in for the database loader (oracle.hadoop.loader), written from the project's callers.

package oracle.hadoop.loader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.hadoop.conf.Configuration;

/** Opens the database connection that the loader configuration names. */
public final class Utils
{
  public static final String CONNECTION_URL = "oracle.hadoop.loader.connection.url";
  public static final String CONNECTION_USER = "oracle.hadoop.loader.connection.user";
  public static final String CONNECTION_PASSWORD = "oracle.hadoop.loader.connection.password";

  private Utils() {}

  /**
   * Connects through DriverManager to oracle.hadoop.loader.connection.url, as
   * oracle.hadoop.loader.connection.user / .password when a user is set. Without a URL it throws.
   */
  public static Connection getConnection(Configuration conf) throws SQLException
  {
    String url = conf.getTrimmed(CONNECTION_URL);
    if (url == null || url.isEmpty())
      throw new SQLException("no connection URL: " + CONNECTION_URL + " is not set");
    String user = conf.getTrimmed(CONNECTION_USER);
    if (user == null || user.isEmpty())
      return DriverManager.getConnection(url);
    return DriverManager.getConnection(url, user, conf.get(CONNECTION_PASSWORD, ""));
  }
}
