/*
 * Error raised for a datatype that cannot be exported, reported under the export-not-supported
 * error code with its qualified name as the only message argument.
 */
package com.torneno.ix.data;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import javax.xml.namespace.QName;

/**
 * Thrown when a datatype cannot be exported.
 */
public class DatatypeExportNotSupportedException extends AppianException {
    private final QName datatypeQName;

    public DatatypeExportNotSupportedException(QName datatypeQName) {
        this.datatypeQName = datatypeQName;
    }
    
    @Override
    public ErrorCode getErrorCode() {
        return ErrorCode.TYPE_EXPORT_NOT_SUPPORTED;
    }

    @Override
    protected QName[] getErrorCodeArguments() {
        // The argument array holds exactly one entry: the datatype's QName, which may be null if
        // null was passed in.
        return new QName[] { datatypeQName };
    }
}
