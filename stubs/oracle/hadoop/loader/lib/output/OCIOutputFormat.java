// Stand-in for the database loader (oracle.hadoop.loader), written from the project's callers.

package oracle.hadoop.loader.lib.output;

/**
 * Output type "oci". There is no OCI client here: the rows are inserted exactly as JDBCOutputFormat
 * does, over the connection that oracle.hadoop.loader.connection.url names.
 */
public class OCIOutputFormat extends JDBCOutputFormat
{
}
