package com.torneno.ix.refs;

import com.torneno.ix.binding.BreadcrumbText;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to indicate when a foreign key exists
 * Only for use with JAXB objects
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD})
public @interface ForeignKey {
  /**
   * Objects in the database's class name
   * @return the class name
   */
  String type();

  /**
   * UUID field's name
   * @return the field name
   */
  String uuidField();
  boolean nullable();

  boolean requiredByIxSpec() default true;

  BreadcrumbText breadcrumb();

}
