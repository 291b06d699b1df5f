package com.torneno.ix.refs;

import com.torneno.ix.binding.BreadcrumbText;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicate that a property contains properties that contain foreign keys.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.METHOD })
public @interface HasForeignKeys {

	BreadcrumbText breadcrumb();

}
