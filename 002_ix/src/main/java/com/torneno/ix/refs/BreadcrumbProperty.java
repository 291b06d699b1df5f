package com.torneno.ix.refs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.TYPE })
public @interface BreadcrumbProperty {

	// The name of the property to add to breadcrumbs
	String value();

}
