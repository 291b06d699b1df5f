/* Stand-in for the server platform (not part of ix): reads and writes fields by reflection, private ones included. */
package com.torneno.common;

import java.lang.reflect.Field;

public final class ClassUtils {
  private ClassUtils() {
  }

  /** The value of the field declared by the given class. */
  public static Object getDeclaredFieldValue(Class<?> declaringClass, Object target, String fieldName) {
    try {
      return field(declaringClass, fieldName).get(target);
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Cannot read " + declaringClass.getName() + "." + fieldName, e);
    }
  }

  /** The value of the field of that name, declared by the target's class or a superclass. */
  public static Object getDeclaredFieldValue(Object target, String fieldName) {
    return getDeclaredFieldValue(declaringClass(target, fieldName), target, fieldName);
  }

  public static void setDeclaredField(Class<?> declaringClass, Object target, String fieldName, Object value) {
    try {
      field(declaringClass, fieldName).set(target, value);
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Cannot write " + declaringClass.getName() + "." + fieldName, e);
    }
  }

  public static void setDeclaredField(Object target, String fieldName, Object value) {
    setDeclaredField(declaringClass(target, fieldName), target, fieldName, value);
  }

  private static Field field(Class<?> declaringClass, String fieldName) throws NoSuchFieldException {
    Field f = declaringClass.getDeclaredField(fieldName);
    f.setAccessible(true);
    return f;
  }

  private static Class<?> declaringClass(Object target, String fieldName) {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (f.getName().equals(fieldName)) {
          return c;
        }
      }
    }
    throw new IllegalArgumentException("No field " + fieldName + " in " + target.getClass().getName());
  }
}
