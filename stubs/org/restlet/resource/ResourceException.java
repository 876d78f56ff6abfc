// Stand-in for the Restlet framework (org.restlet), which is not served by Maven Central: only the classes Solr's core loads.

package org.restlet.resource;

import org.restlet.data.Status;

/** A failure of a resource, with the HTTP status it answers with. */
public class ResourceException extends RuntimeException {
  public ResourceException(Status status) {
    this(status, null, null);
  }

  public ResourceException(Status status, String message) {
    this(status, message, null);
  }

  public ResourceException(Status status, String message, Throwable cause) {
    super(status + (message == null ? "" : ": " + message), cause);
  }
}
