/*
 * Produces an H from a source id and a destination id.
 */
package com.torneno.ix;

public interface Producer<X, H, Y> {
    
    H produce(X sourceId, Y destinationId) throws ProducerException;

}
