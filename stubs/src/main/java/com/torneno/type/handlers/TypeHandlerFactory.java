/* Stand-in for the server platform (not part of ix): gives the handler of a datatype. */
package com.torneno.type.handlers;

public final class TypeHandlerFactory {
  private TypeHandlerFactory() {
  }

  public static TypeHandler getTypeHandler(Long datatypeId) {
    return new TypeHandler();
  }
}
