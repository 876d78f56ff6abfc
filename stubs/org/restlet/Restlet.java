// Stand-in for the Restlet framework (org.restlet), which is not served by Maven Central: only the classes Solr's core loads.

package org.restlet;

/** The base of what handles requests: Solr's REST APIs return one as their root. */
public abstract class Restlet {
}
