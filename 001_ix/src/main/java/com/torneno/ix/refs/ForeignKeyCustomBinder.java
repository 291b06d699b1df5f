package com.torneno.ix.refs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Allows for custom code to support complex object relationships. This custom
 * class binder should be instantiated by the {@link BeanBinder}
 * class and be called to perform the complex object relationship binding. These interfaces
 * are necessary for complex object relationship binding because they have a fundamentally
 * different structure that prevents the standard binding processors from working.
 *
 * @see BeanBinder
 * @see CustomBinder
 */
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface ForeignKeyCustomBinder {
  Class<? extends CustomBinder> binder();
}
