/* Stand-in for the server platform (not part of ix): a reference whose id and uuid can be set. */
package com.torneno.type.refs;

public interface MutableRef<I, U> extends Ref<I, U> {
  void setId(I id);

  void setUuid(U uuid);
}
