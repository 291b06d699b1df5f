/* Stand-in for the server platform (not part of ix): manages the search-server connection. Elasticsearch is not
 * rebuilt (the repositories keep their data in memory), so it holds nothing. */
package com.appian.es.client;

public class ClientManager implements ClientProvider {
}
