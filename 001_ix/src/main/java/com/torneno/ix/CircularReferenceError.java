package com.torneno.ix;

import java.util.Collections;
import java.util.List;

class CircularReferenceError extends Error {

    private static final long serialVersionUID = 1L;

    private final List<Reference> loop;

    /**
     * Constructor.
     * 
     * @param loop
     *        list of references that form the cycle
     */
    public CircularReferenceError(List<Reference> loop) {
        super("The following objects form a cycle via their references: " + loop);
        this.loop = loop;
    }

    /**
     * Get list of references that form the cycle.
     * 
     * @return an unmodifiable view of the list of references
     */
    public List<Reference> getLoop() {
        return Collections.unmodifiableList(loop);
    }

    /**
     * Get the Reference where the loop starts.
     * 
     * @return the first Reference in the internal list of references
     */
    public Reference getLoopStart() {
        return loop.get(0);
    }
}
