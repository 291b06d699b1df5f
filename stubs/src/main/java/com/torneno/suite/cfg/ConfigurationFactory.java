/* Stand-in for the server platform (not part of ix): one instance of each configuration class. */
package com.torneno.suite.cfg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigurationFactory {
  private static final Map<Class<?>, Object> CONFIGURATIONS = new ConcurrentHashMap<>();

  private ConfigurationFactory() {
  }

  public static <T> T getConfiguration(Class<T> type) {
    return type.cast(CONFIGURATIONS.computeIfAbsent(type, t -> {
      try {
        java.lang.reflect.Constructor<?> ctor = t.getDeclaredConstructor();
        ctor.setAccessible(true);
        return ctor.newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create configuration " + t.getName(), e);
      }
    }));
  }
}
