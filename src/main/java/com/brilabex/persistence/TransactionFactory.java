/*
 * Supplies the transaction state for the persistence layer, which is always a Neo4J-backed one; if
 * its constructor throws, the exception is swallowed and callers receive null.
 */
package com.brilabex.persistence;

import com.brilabex.persistence.neo4j.utils.Neo4JTransactionState;

public class TransactionFactory {

    public static final String DEFAULT_TRANSACTION_IMPLEMENTATION = "com.brilabex.persistence.neo4j.utils.Neo4JTransactionState";

    public static ITransactionState createTransactionState() {
        try {
            return new Neo4JTransactionState();
        } catch (Exception x) {
            return null;
        }
    }

}
