package com.torneno.ix.refs;

import com.torneno.ix.binding.BreadcrumbText;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used for methods that return type that has one or more foreign keys.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HasForeignKeys {
    /**
     * @return The breadcrumb that your implementation applies to getter.
     */
    BreadcrumbText breadcrumb();

    /**
     * Breadcrumb (or) string that provides information about the object context that has foreign keys
     * At the time of binding. Used primarily to support ComplexForeignKeys where foreign keys are grouped
     * in a specified list of class attributes. To generate user-friendly/readable export.
     * E.g. a group object has 2 complex foreign keys inside a class attribute (i.e. attribute.#xsi:administrator and
     * attribute.#xsi:designer). Since the group has two complex foreign keys, this breadcrumb provides additional
     * context about those 2 foreign keys, which is "attribute".
     *
     * @return any breadcrumb contexts to inject in order to provided additional context around the role being foreign-keyed (e.g.,
     * group.#xsi:leadership or attribute.#xsi:administrator).
     */
    BreadcrumbText[] prependedBreadcrumbs() default {BreadcrumbText.SKIP};
}
