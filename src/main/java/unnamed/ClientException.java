package unnamed;

/**
 * Generic client exception
 */
public final class ClientException extends Exception {
    /**
     * Constructor, records the error
     */
    public ClientException() {
        ErrorHandler.recordError();
    }
}
