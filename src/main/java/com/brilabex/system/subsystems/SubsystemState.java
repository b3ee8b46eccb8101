/*
 * The states a subsystem can report: stopped, running, disabled or in error.
 */
package com.brilabex.system.subsystems;

public enum SubsystemState {
	STOPPED, RUNNING, DISABLED, ERROR
}
