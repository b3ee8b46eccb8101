/*
 * Declares no methods, so implementing it adds no obligations.
 */
package com.brilabex.system.transactions;

public interface ITransactionMonitor {

}
