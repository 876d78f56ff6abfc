// Stand-in for the Restlet framework (org.restlet), which is not served by Maven Central: only the classes Solr's core loads.

package org.restlet.routing;

import org.restlet.Restlet;

/** A router: Solr's REST APIs keep one and return it as their root. */
public class Router extends Restlet {
}
