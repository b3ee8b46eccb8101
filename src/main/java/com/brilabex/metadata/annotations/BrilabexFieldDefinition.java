/*
 * Nested-only annotation for one data shape field; aspects are strings such as
 * "defaultValue:false" in DirectoryService's settings shape.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexFieldDefinition {
	String name();
	String description() default "";
	String baseType();
	int ordinal() default 0;
	String[] aspects() default {};
}
