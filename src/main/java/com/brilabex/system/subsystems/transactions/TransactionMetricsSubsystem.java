/*
 * Declares a class that implements the transaction monitor interface and adds no members of its
 * own.
 */
package com.brilabex.system.subsystems.transactions;

import com.brilabex.system.transactions.ITransactionMonitor;

public class TransactionMetricsSubsystem implements ITransactionMonitor 
{
}
