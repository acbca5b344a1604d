/*
 * Unchecked encoding failure that keeps the underlying exception and returns it from getCause.
 */
package app.codec.hex;

public class EncoderException
        extends IllegalStateException {
    private Throwable cause;

    EncoderException(String msg, Throwable cause) {
        super(msg);

        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }
}
