package com.brilabex.types.constants;

/**
 * What happens to a property write to a disconnected remote thing: NONE drops it, FOLD queues
 * the last one.
 */
public enum FoldTypes {
	/**
	 * With NONE, writes made while the remote thing is disconnected are lost.
	 */
	NONE,
	FOLD
}
