/* Stand-in for the server platform (not part of ix): a reference to a design object by id and by uuid. Implementations
 * keep them in declared fields "id" and "uuid" (ix sets them by reflection). */
package com.torneno.type.refs;

public interface Ref<I, U> {
  I getId();

  U getUuid();

  /** A reference of the same kind to the object with the id and uuid. */
  Ref<I, U> build(I id, U uuid);
}
