package com.torneno.ix.refs;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.binding.VariableBindings;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to indicate when a foreign key has complex logic to resolve the target object's UUID
 * Only for use with JaxbIxModel objects
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ComplexForeignKey {
  boolean nullable();

  boolean requiredByIxSpec() default true;

  BreadcrumbText breadcrumb();

  VariableBindings variableBindings() default VariableBindings.NONE;

  /**
   * Breadcrumbs must be prepended to some foreign keys in order to provide the expected level of transparency
   * in the binding stage.
   *
   * @return any breadcrumb contexts to inject in order to provided additional context around the role being foreign-keyed (e.g.,
   * group.#xsi:leadership or attribute.#xsi:administrator).
   */
  BreadcrumbText[] prependedBreadcrumbs() default {BreadcrumbText.SKIP};

  int breadcrumbFlags() default 0;
}
