/*
 * Nested-only annotation for one event: a required name, an optional data shape name, and flags
 * defaulting to invocable, not a property event and not local-only.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexEventDefinition {
	String name();
	String description() default "";
	String category() default "";
	String dataShape() default "";
	boolean isInvocable() default true;
	boolean isPropertyEvent() default false;
	boolean isLocalOnly() default false;
}
