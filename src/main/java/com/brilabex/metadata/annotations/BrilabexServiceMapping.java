/*
 * Nested-only annotation that pairs a mapping name with optional list, query and delete service
 * names, each empty by default.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexServiceMapping {
	String name();
	String description() default "";
	String listService() default "";
	String queryService() default "";
	String deleteService() default "";
}
