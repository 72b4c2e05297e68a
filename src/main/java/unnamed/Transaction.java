package unnamed;

/**
 * A transaction the manager waits for, keyed by its id.
 */
public final class Transaction {

    public String transactionId;
}
