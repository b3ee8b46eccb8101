package com.brilabex.types.constants;

/**
 * When a property change is reported: always, never, when set true (ON), when set false (OFF),
 * or when the value changes (VALUE).
 */
public enum DataChangeType {
	ALWAYS,
	NEVER,
	/**
	 * ON and OFF only have meaning for boolean properties.
	 */
	ON,
	OFF,
	VALUE
}
