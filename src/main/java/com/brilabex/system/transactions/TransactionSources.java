/*
 * Enumerates four kinds of transaction source; no behavior is attached here.
 */
package com.brilabex.system.transactions;

public enum TransactionSources {
	HTTPAPI,
	WSAPI,
	Edge,
	Script
}
