package com.torneno.ix.refs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * See {@link ForeignKey}.
 *
 * @see BeanBinder
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.TYPE, ElementType.METHOD})
public @interface ComplexForeignKey {
  /**
   * <p>
   * Indicates whether the relationship can be null or not.
   * </p>
   * <p>
   * Can be <code>false</code> even if the corresponding UUID field is
   * non-nullable, in which case the entire object should be not exported in
   * this case.
   * </p>
   *
   * @return true if the foreign key is nullable, false otherwise.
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
