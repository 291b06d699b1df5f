package com.torneno.ix.refs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*
 *  Please avoid adding more usages of these custom CustomBinderTypes.
 *  Please do not use them as reference for building anything new for import export.
 *  These are only used for legacy objects that need to remain backwards compatible.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface ForeignKeyCustomBinder {
  CustomBinderType value() default CustomBinderType.UNSUPPORTED;

  /**
   * @deprecated Replace with the {@link #value} and drop the class implementation.
   */
  @Deprecated
  Class<?> binder() default Void.class;
}
