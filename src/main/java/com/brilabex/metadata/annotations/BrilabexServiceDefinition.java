/*
 * Method annotation kept at runtime so MetadataAnnotationParser can read it by reflection.
 * createInternalShape copies name, description, category and the three flags onto a
 * ServiceDefinition.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 *  Provides metadata to services
 * 
 */

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexServiceDefinition {
	String name() default "";
	String description() default "";
	String category() default "";
	boolean isPrivate() default false;
	boolean isLocalOnly() default false;
	boolean isOpen() default false;
	String[] aspects() default {};
}
