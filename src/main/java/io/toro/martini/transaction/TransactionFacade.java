package io.toro.martini.transaction;

import com.arjuna.ats.jta.TransactionManager;

/**
 * A JTA transaction on the calling thread. The manager's checked exceptions leave as
 * IllegalStateException with the cause kept, since the callers declare none.
 */
public class TransactionFacade {

    private interface Step {
        void run() throws Exception;
    }

    private final int timeout;

    TransactionFacade(int timeout) {
        this.timeout = timeout;
    }

    /** Begins the transaction, timing out after the given seconds. */
    public void start() {
        run(() -> {
            TransactionManager.transactionManager().setTransactionTimeout(timeout);
            TransactionManager.transactionManager().begin();
        });
    }

    public void commit() {
        run(() -> TransactionManager.transactionManager().commit());
    }

    public void rollback() {
        run(() -> TransactionManager.transactionManager().rollback());
    }

    private static void run(Step step) {
        try {
            step.run();
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
