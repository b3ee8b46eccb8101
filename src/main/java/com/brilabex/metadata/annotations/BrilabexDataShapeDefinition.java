/*
 * Nested-only annotation that lists a data shape's fields; the name defaults to empty, as in
 * DirectoryService's inline shape.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexDataShapeDefinition {
	String name() default "";
	BrilabexFieldDefinition[] fields();
}
