/*
 * Factory for TransactionFacade, whose constructor is package-private.
 */
package io.toro.martini.transaction;

public final class Transactions {

    private Transactions() {
    }

    public static TransactionFacade create(int timeout) {
        return new TransactionFacade(timeout);
    }
}
