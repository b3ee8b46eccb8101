/*
 * Declares a transaction lifecycle: start it, record success or failure, commit it, reach the
 * underlying session and transaction objects, and read back the recorded outcome.
 */
package com.brilabex.persistence;

public interface ITransactionState {

    public abstract void start() throws Exception;

    public abstract void success() throws Exception;

    public abstract void failure() throws Exception;

    public abstract void commit() throws Exception;

    public abstract Object getSessionObject() throws Exception;

    public abstract Object getTransactionObject() throws Exception;

    public abstract boolean isSuccess();

    public abstract boolean isFailure();

}
