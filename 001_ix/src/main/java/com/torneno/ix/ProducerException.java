/*
 * A transport failure raised while producing, which may carry its own error code.
 */
package com.torneno.ix;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class ProducerException extends TransportException {
    
    private static final long serialVersionUID = 1L;
    
    private final ErrorCode errorCode;
    
    public ProducerException (Type<?, ?, ?> type, Object sourceId, Object destinationId, Throwable cause) {
        super(type, sourceId, destinationId, cause);
        // A null code means getErrorCode falls back to the superclass code.
        errorCode = null;
    }
    
    public ProducerException (ErrorCode errorCode, Type<?, ?, ?> type, Object sourceId, Object destinationId, Throwable cause) {
        super(type, sourceId, destinationId, cause);
        this.errorCode = errorCode;
    }
    
    @Override
    public ErrorCode getErrorCode() {
        // Returns the code from the constructor when one was given, otherwise the code from
        // TransportException.
        return errorCode != null ? errorCode : super.getErrorCode();
    }
    
}
