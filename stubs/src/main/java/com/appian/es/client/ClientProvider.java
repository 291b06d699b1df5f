/* Stand-in for the server platform (not part of ix): gives the search-server client. Elasticsearch is not rebuilt:
 * the repositories keep their data in memory, so there is no client to give. */
package com.appian.es.client;

public interface ClientProvider {
}
