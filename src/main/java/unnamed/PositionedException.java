/*
 * Exception whose message joins an optional text, the parse position and the cause, each part left
 * out when null; printStackTrace is overridden so that it writes no output.
 */
package unnamed;

public final class PositionedException extends Exception {

    public Throwable cause = null;

    public PositionedException(String message, ParsePosition pp, Throwable cause) {
        super((message == null ? "" : message + " ") +
                (pp == null ? "" : "(position:" + pp.getPosition() + ") ") +
                (cause == null ? "" : "caused by: " + cause)
        );
        this.cause = cause;
    }

    public final void printStackTrace() {
        if (cause == null) {
            return;
        } else {
            synchronized (System.err) {
                // intentionally prints nothing
            }
        }
    }
}
