/* Stand-in for the server platform (not part of ix): the datatype service. The one implementation is
 * com.torneno.type.ExtendedTypeServiceImpl. */
package com.torneno.suiteapi.type;

import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.ExtendedDataTypeProvider;

public interface TypeService extends ExtendedDataTypeProvider {
  @Override
  Datatype getType(Long id) throws InvalidTypeException;

  Datatype[] getTypes(Long[] ids) throws InvalidTypeException;
}
