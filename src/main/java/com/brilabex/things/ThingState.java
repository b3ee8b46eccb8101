/*
 * Whether a thing is off, on or in an error state.
 */
package com.brilabex.things;

public enum ThingState {
	OFF,
	ON,
	ERROR
}
