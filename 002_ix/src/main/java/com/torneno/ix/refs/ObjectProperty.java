package com.torneno.ix.refs;

/**
 * Uniform read and write access to one property of a bean, through its getter and setter or through its field.
 *
 * @param <T> the property type
 */
public abstract class ObjectProperty<T> {
  public abstract T getValue();

  /**
   * Writes through the setter or the field, whichever this property reads through.
   */
  public abstract void setValue(T value);

  public abstract String getName();

  public abstract Class<?> getDeclaringClass();
}
