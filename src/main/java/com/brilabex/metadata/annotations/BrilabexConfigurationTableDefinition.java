/*
 * Describes one configuration table; the empty @Target allows it only as an element value inside
 * other annotations, never directly on a declaration.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexConfigurationTableDefinition {
	String name();
	String description() default "";
	String category() default "";
	boolean isMultiRow() default false;
	int ordinal() default 0;
	BrilabexDataShapeDefinition dataShape();
}
