/*
 * JHubException whose only constructor takes both a message and a cause.
 */
package net.melsafen.jhub.exception;

public class ChainedException extends JHubException {

    public ChainedException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }

}
