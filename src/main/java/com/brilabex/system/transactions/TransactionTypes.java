/*
 * Enumerates ten kinds of transaction, from login and logout to entity deletion.
 */
package com.brilabex.system.transactions;

public enum TransactionTypes {
	Login,
	Logout,
	PropertyRead,
	PropertyWrite,
	EventInvoke,
	ServiceInvoke,
	MashupLoad,
	EntityCreate,
	EntityUpdate,
	EntityDelete
}
