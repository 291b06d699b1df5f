/* Stand-in for the server platform (not part of ix): the Java half of a hybrid service; the platform hands it the K half. */
package com.torneno.kougar.services;

public interface HybridServiceJavaComponent<T> {
  void setKougarService(T kougarService);
}
