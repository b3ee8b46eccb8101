/*
 * Nested-only annotation for a property: a required name and base type, plus an optional
 * description, category and aspect strings, and a local-only flag defaulting to false.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexPropertyDefinition {
	String name();
	String description() default "";
	String baseType();
	String category() default "";
	boolean isLocalOnly() default false;
	String[] aspects() default {};
}
