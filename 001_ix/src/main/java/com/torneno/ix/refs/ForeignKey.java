package com.torneno.ix.refs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Annotates a method or field that holds a foreign key to another
 * object.  <tt>BeanBinder</tt> uses the annotations to
 * find the foreign keys and automatically perform the
 * appropriate binding during export or import.
 * </p>
 *
 * @see BeanBinder
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.METHOD, ElementType.FIELD})
public @interface ForeignKey {
  /**
   * The symbolic form of the type of the referenced object.
   *
   * @return the symbolic form of the type of the parent object
   */
  String type();

  /**
   * The name of the field that stores the binding to the parent object.
   */
  String uuidField();

  /**
   * <p>
   * Indicates whether the relationship can be null or not.
   * </p>
   * <p>
   * Can be <code>false</code> even if the corresponding UUID field is
   * non-nullable, in which case the entire object should be not exported in
   * this case.
   * </p>
   */
  boolean nullable();

  /**
   * <p>
   * Indicates whether the IX specification requires the relationship to be bound.
   * When the relationship is required by the IX specification, but cannot be bound
   * (either the remote object is broken or does not exist), binding fails.
   * </p>
   *
   * @return true if the foreign key is required by the IX specification, false otherwise.
   */
  boolean requiredByIxSpec() default true;
}
