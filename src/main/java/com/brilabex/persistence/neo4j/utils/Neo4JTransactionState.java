/*
 * Wraps one Neo4j transaction behind ITransactionState. start opens the transaction, success or
 * failure marks its outcome and records a flag, and commit finishes it and drops the reference.
 * Calls made before start or after commit only change the flag.
 */
package com.brilabex.persistence.neo4j.utils;

import com.brilabex.persistence.ITransactionState;
import com.brilabex.system.GraphDatabaseServiceManager;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Transaction;

public class Neo4JTransactionState implements ITransactionState {
	
	GraphDatabaseService neo = null;
	Transaction tx = null;
	
	/**
	 * Starts false, so isFailure reports true until success is called; commit does not reset it.
	 */
	boolean _success = false;
	
	/**
	 * Create Transaction State
	 */
	public Neo4JTransactionState () {
		
		// Get Reference to the Graph Database Service
		neo = GraphDatabaseServiceManager.getInstance().getGraphDatabaseService();
	}

	/**
	 * @see ITransactionState#start()
	 */
	@Override
	public void start() throws Exception {
		tx = neo.beginTx();	
	}

	/**
	 * @see ITransactionState#success()
	 */
	@Override
	public void success() throws Exception {
		
		if (tx != null) {
			tx.success();
		}
		
		_success = true;
	}

	/**
	 * @see ITransactionState#failure()
	 */
	@Override
	public void failure() throws Exception {
		
		if (tx != null) {
			tx.failure();
		}
		
		_success = false;
	}
	
	/**
	 * @see ITransactionState#commit()
	 */
	@Override
	public void commit() throws Exception {
		
		if (tx != null) {
			tx.finish();
		}
		
		// Clearing tx lets a later start open a fresh transaction; without a new start, success
		// and failure then skip the transaction.
		tx = null;
	}

	/**
	 * @see ITransactionState#getSessionObject()
	 */
	@Override
	public Object getSessionObject() throws Exception {
		
		return neo;
	}
	
	/**
	 * @see ITransactionState#getTransactionObject()
	 */
	@Override
	public Object getTransactionObject() throws Exception {
		
		return tx;
	}
	
	/**
	 * @see ITransactionState#isSuccess()
	 */
	@Override
	public boolean isSuccess() {
		
		return _success;
	}

	/**
	 * @see ITransactionState#isFailure()
	 */
	@Override
	public boolean isFailure() {
		
		return !_success;
	}

}
