/*
 * Nested-only annotation that links an event name to a handler name; source and sourceProperty
 * default to empty, and it starts enabled.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexSubscription {
	String source() default "";
	String sourceProperty() default "";
	String eventName();
	boolean enabled() default true;
	String handler();
}
