/*
 * Reports a failure tied to a type and source id, always at ERROR level and with no uuid.
 */
package com.torneno.ix;

import com.torneno.ix.diagnostics.Diagnostic;

public class FinalizerException extends TransportException {
    public FinalizerException(Type<?, ?, ?> type, Object sourceId, Throwable cause) {
        super(type, sourceId, null, cause, Diagnostic.Level.ERROR);
    }
}
