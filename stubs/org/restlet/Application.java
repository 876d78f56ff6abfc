// Stand-in for the Restlet framework (org.restlet), which is not served by Maven Central: only the classes Solr's core loads.

package org.restlet;

/** The base class of Solr's schema and config REST APIs. */
public abstract class Application extends Restlet {
}
