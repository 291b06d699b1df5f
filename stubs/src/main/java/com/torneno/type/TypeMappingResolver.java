/* Stand-in for the server platform (not part of ix): maps a datatype to something (a binder, an ix type ...); a type
 * without its own mapping takes the mapping of its base type, and so on up the base chain. */
package com.torneno.type;

import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public abstract class TypeMappingResolver<T> {
  protected abstract T getSystemTypeMapping(Long datatypeId, ExtendedDataTypeProvider dtProvider) throws InvalidTypeException;

  protected T getApplicationTypeMapping(Long datatypeId, ExtendedDataTypeProvider dtProvider) throws InvalidTypeException {
    return null;
  }

  public T getTypeMapping(Long datatypeId, ExtendedDataTypeProvider dtProvider) throws InvalidTypeException {
    for (Long id = datatypeId; id != null; id = dtProvider.getType(id).getBase()) {
      T mapping = getApplicationTypeMapping(id, dtProvider);
      if (mapping == null) {
        mapping = getSystemTypeMapping(id, dtProvider);
      }
      if (mapping != null) {
        return mapping;
      }
    }
    return null;
  }
}
