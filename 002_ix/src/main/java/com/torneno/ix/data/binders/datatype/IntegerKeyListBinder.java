/*
 * List binder whose export type is always String, ignoring the datatype id and provider.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.type.ExtendedDataTypeProvider;

class IntegerKeyListBinder extends ListBinder {
    @Override
    Class<?> getExportTypeClass(Long datatypeId, ExtendedDataTypeProvider dtProvider) {
        return String.class;
    }
}
