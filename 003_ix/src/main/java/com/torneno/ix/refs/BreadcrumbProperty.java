package com.torneno.ix.refs;

import com.torneno.ix.binding.BreadcrumbText;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to configure value of the breadcrumb
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface BreadcrumbProperty {
  String value();

  /**
   * Property whose value is used as the main body of the breadcrumb.
   *
   * @return the property to be used to format the primary breadcrumb text. Defaults to the empty string
   */
  String formatProperty() default "";

  /**
   * Text format to apply to the breadcrumb.
   *
   * @return the text format to be applied to the breadcrumb. Defaults to {@link BreadcrumbText#SKIP}
   */
  BreadcrumbText format() default BreadcrumbText.SKIP;

  int breadcrumbFlags() default 0;
}
