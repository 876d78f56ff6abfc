// Stand-in for the Restlet framework (org.restlet), which is not served by Maven Central: only the classes Solr's core loads.

package org.restlet.data;

/** An HTTP status: the three that Solr's managed resources fail with. */
public final class Status {
  public static final Status CLIENT_ERROR_BAD_REQUEST = new Status(400, "Bad Request");
  public static final Status SERVER_ERROR_INTERNAL = new Status(500, "Internal Server Error");
  public static final Status SERVER_ERROR_NOT_IMPLEMENTED = new Status(501, "Not Implemented");

  private final int code;
  private final String description;

  private Status(int code, String description) {
    this.code = code;
    this.description = description;
  }

  @Override
  public String toString() {
    return description + " (" + code + ")";
  }
}
