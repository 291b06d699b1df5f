/* Stand-in for the server platform (not part of ix): the marker type of the platform's object providers (the data store
 * repository takes the datatype model repository provider as one). */
package com.torneno.suiteapi.common;

public interface Provider {
}
