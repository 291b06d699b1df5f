/*
 * Reports that an object of a given type, identified by a source id, could not be resolved during
 * binding. Both values are kept so callers can read them and so the error code's message arguments
 * can name them.
 */
package com.torneno.ix.binding;

import com.torneno.ix.Type;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class UnresolvedException extends AppianException
{
    private static final long serialVersionUID = 1L;
    private final Type<?,?,?> type;
    private final Object sourceId;

    public UnresolvedException(Type<?,?,?> type, Object sourceId)
    {
        this.type = type;
        this.sourceId = sourceId;
    }

    public UnresolvedException(Type<?,?,?> type, Object sourceId, Throwable cause)
    {
        // The two-argument constructor sets the fields first; the cause is then attached with
        // initCause, which Throwable allows only once and only when no cause was set at
        // construction.
        this(type, sourceId);
        initCause(cause);
    }

    public Type<?,?,?> getType()
    {
        return type;
    }

    public Object getSourceId()
    {
        return sourceId;
    }

    @Override
    public ErrorCode getErrorCode()
    {
        return ErrorCode.BINDING_UNRESOLVED;
    }

    @Override
    protected Object[] getErrorCodeArguments()
    {
        // The source id goes through String.valueOf, so a null id becomes the text "null" instead
        // of a null argument.
        return new Object[] {type, String.valueOf(sourceId)};
    }

    @Override
    public String toString()
    {
        return getClass().getName() + ": type=" + type
            + ", sourceId=" + sourceId + ": " + getMessage();
    }

}
