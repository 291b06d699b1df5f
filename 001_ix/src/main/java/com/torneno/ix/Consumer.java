package com.torneno.ix;

/**
 * <p>
 * A consumer that uses the given source object to produce/modify the provided
 * destination object and returns a ID referencer for the destination object.
 * </p>
 * 
 * <p>
 * If the destination object is null, it is the consumers responsibility to create a
 * new destination object.
 * </p>
 * 
 * <p>
 * It is the consumer's responsibility to populate the dstId() of the source
 * object with the value of the id of the object that is created on the
 * destination object with srcId() of the value of the id of the source object.
 * </p>
 * 
 * @param <X> Type of the object being transported
 * @param <H> Type of the haul which contains one or more objects of type X
 * @param <Y> Mapping type associate with <X>
 */
public interface Consumer<X, H, Y> {

    /**
     * <p>
     * Consumes an object X and produces Y. Note that the consume method has the ability to set
     * dstId and srcId. See discussion above in class users guide.
     * </p>
     * 
     * @param haul
     *      the haul capable of holding X
     * @param x
     *      the leaf object being consumed
     * @param y
     *      the leaf object that is being modified (null if it doesn't exist)
     * @param ref
     *      represents the context in which the consumer is consuming the leaf object
     * @return the modified y
     */
    Y consume(H haul, X x, Y y, Reference ref) throws ConsumerException;

    /**
     * After recursion has occurred, the consumer may need to modify the destination.
     */
    void postTransportUpdate(H h, X x, Y y) throws ConsumerException;
}
