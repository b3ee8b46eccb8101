/*
 * Enumerates configuration change actions, with begin, end and abort markers for block changes.
 */
package com.brilabex.logging;

public enum ConfigurationChangeAction {
	UNKNOWN, CREATE, MODIFY, DELETE, FORCEEDIT, BEGIN_BLOCK_CHANGE, END_BLOCK_CHANGE, ABORT_BLOCK_CHANGE
}
