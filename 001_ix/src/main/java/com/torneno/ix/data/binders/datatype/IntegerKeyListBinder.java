/*
 * Exports list items as String elements, while import keeps the item type's own class.
 */
package com.torneno.ix.data.binders.datatype;

class IntegerKeyListBinder extends ListBinder {

  @Override
  Class<?> getExportTypeClass(Long datatypeId) {
    return String.class;
  }
}
