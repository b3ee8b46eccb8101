/*
 * Runtime-retained annotation on methods that describes the return value with a name, a required
 * base type, and an optional description and aspects.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexServiceResult {
	String name();
	String description() default "";
	String baseType();
	String[] aspects() default {};
}
