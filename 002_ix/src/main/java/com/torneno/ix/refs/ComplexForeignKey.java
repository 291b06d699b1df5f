package com.torneno.ix.refs;

import com.torneno.ix.binding.BreadcrumbText;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.TYPE, ElementType.METHOD })
public @interface ComplexForeignKey {

	/**
	 * Whether a null value is allowed for this reference when binding.
	 */
	public boolean nullable();

	/**
	 * True if the UUID is required by the IX spec.
	 */
	public boolean requiredByIxSpec() default true;

	public BreadcrumbText breadcrumb();
}
