/*
 * Reports a failure to consume a hauled object, carrying the object alongside the type and source
 * and destination ids passed to TransportException, plus an optional error code.
 */
package com.torneno.ix;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * A wrapper exception that indicates an error in consuming an object.
 */
public class ConsumerException extends TransportException {

    private static final long serialVersionUID = 1L;

    private final Object haul;
    private final ErrorCode errorCode;

    public ConsumerException(Object haul, Type<?, ?, ?> type, Object sourceId, Object destinationId, Throwable cause) {
        super(type, sourceId, destinationId, cause);
        this.haul = haul;
        // With no code given here, getErrorCode falls back to the superclass's code.
        this.errorCode = null;
    }
    
    public ConsumerException(ErrorCode errorCode, Object haul, Type<?, ?, ?> type, Object sourceId, Object destinationId, Throwable cause) {
        super(type, sourceId, destinationId, cause);
        this.haul = haul;
        this.errorCode = errorCode;
    }
    

    public Object getHaul() {
        return haul;
    }

    @Override
    public ErrorCode getErrorCode() {
        return errorCode != null ? errorCode : super.getErrorCode();
    }
    
    @Override
    public String toString() {
        // Appends the hauled object's string form to the superclass's text.
        return super.toString() + ", object=" + haul;
    }
}
