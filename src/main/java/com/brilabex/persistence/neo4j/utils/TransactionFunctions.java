package com.brilabex.persistence.neo4j.utils;

import com.brilabex.system.GraphDatabaseServiceManager;

import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.neo4j.kernel.EmbeddedGraphDatabase;

public class TransactionFunctions {
	
	public static TransactionManager getTransactionManager(){
		// Requires the service to be an EmbeddedGraphDatabase. Any other implementation fails the
		// cast.
		return 
				((EmbeddedGraphDatabase) GraphDatabaseServiceManager.getInstance()
						.getGraphDatabaseService()).getTxManager();
	}
	
	public static Transaction getActiveTransaction() throws SystemException{
		return getTransactionManager().getTransaction();
	}
	
	public static Transaction beginTransaction() throws Exception{
		final TransactionManager tm = getTransactionManager();
		// Under JTA, begin fails if this thread already has a transaction. Suspend the current one
		// first to get an isolated transaction.
		tm.begin();
		final Transaction transaction = tm.getTransaction();
		if(transaction == null){
			throw new Exception("Could not create isolated transaction");
		}
		return transaction;
	}
	
	/**
	 * Suspends the active transaction (if one exists) and returns it.
	 * 
	 * @return The transaction that was active now that has been suspended. Null if none was active
	 * @throws Exception
	 */
	public static Transaction suspendTransaction() throws Exception{
		final TransactionManager tm = getTransactionManager();
		final Transaction activeTransaction = tm.getTransaction();
		if(activeTransaction != null){
			// Detaches the transaction from this thread. The caller must later pass the returned
			// object to resumeTransaction, or the transaction stays orphaned.
			tm.suspend(); 
		}
		return activeTransaction;
	}
	
	/**
	 * Resumes the transaction, if non-null
	 * 
	 * @param transaction Transaction to resume. If null, does nothing 
	 * @throws Exception
	 */
	public static void resumeTransaction(Transaction transaction)throws Exception{
		if(transaction != null){
			TransactionManager tm = getTransactionManager();
			// Under JTA, the thread must have no associated transaction here, so finish any
			// isolated transaction before resuming.
			tm.resume(transaction);
		}
	}

}
