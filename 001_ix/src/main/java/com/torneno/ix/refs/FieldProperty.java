/*
 * Adapts one reflected field of one object instance to the ObjectProperty get/set/name interface.
 */
package com.torneno.ix.refs;

import java.lang.reflect.Field;

class FieldProperty<T> extends ObjectProperty<T> {
  private final Object o;
  private final Field field;

  public FieldProperty(Object o, Field field) {
    // Null arguments are rejected at construction, so later calls never need to check for null.
    if (o==null || field==null) {
      throw new IllegalArgumentException("object=" + o + ", field=" + field);
    }
    this.o = o;
    this.field = field;
    // Access is granted once here so that every later get and set works without repeating the
    // step.
    this.field.setAccessible(true); // ensure that it can be set even if declared private
  }

  @SuppressWarnings("unchecked")
  @Override
  public T getValue() {
    try {
      // The unchecked cast is erased at runtime, so a wrong T surfaces only where the caller uses
      // the value.
      return (T)field.get(o);
    } catch (Exception e) {
      // Reflective failures are wrapped as an unchecked IllegalStateException that carries the
      // field name and the object.
      throw new IllegalStateException("Could not get the value of property \"" + field.getName() + "\" on object: " + o, e);
    }
  }

  @Override
  public void setValue(T value) {
    try {
      // A value of the wrong type makes Field.set throw IllegalArgumentException, which is wrapped
      // below as well.
      field.set(o, value);
    } catch (Exception e) {
      throw new IllegalStateException("Could not set the value of property \"" + field.getName() + "\" on object: " + o, e);
    }
  }

  @Override
  public String getName() {
    return field.getName();
  }

  @Override
  public Class<?> getDeclaringClass() {
    // This may be a superclass of o's runtime class when the field is inherited.
    return field.getDeclaringClass();
  }
}
